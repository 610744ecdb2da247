// Plain stand-in for the obfuscated app-badge setter that updateBadgeCount calls; it logs the count.
package h.a.a;

import android.content.Context;
import android.util.Log;

public final class c {
    private c() {
    }

    public static void a(Context context, int count) {
        Log.i("badge", "count " + count);
    }
}
