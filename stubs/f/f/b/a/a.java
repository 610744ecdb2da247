// Plain stand-in for an obfuscated initialiser that registration calls; what it was is not decoded.
package f.f.b.a;

import android.app.Application;
import android.util.Log;

public final class a {
    private a() {
    }

    public static void a(Application application, boolean enabled) {
        Log.i("f.f.b.a.a", "init " + enabled);
    }
}
