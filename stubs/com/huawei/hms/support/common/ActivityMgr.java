// Plain stand-in for Huawei push's activity tracker (not served by any registry reached here).
package com.huawei.hms.support.common;

import android.app.Application;
import android.util.Log;

public enum ActivityMgr {
    INST;

    public void init(Application application) {
        Log.i("ActivityMgr", "init " + application.getPackageName());
    }
}
