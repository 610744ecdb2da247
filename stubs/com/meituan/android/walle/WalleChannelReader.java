// Plain stand-in for Walle's APK channel reader: this APK carries no channel block, so there is no
// channel to read.
package com.meituan.android.walle;

import android.content.Context;

public final class WalleChannelReader {
    private WalleChannelReader() {
    }

    public static String getChannel(Context context) {
        return null;
    }
}
