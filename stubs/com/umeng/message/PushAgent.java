// Stand-in for the Umeng push SDK: launch bookkeeping only (no push service here).
package com.umeng.message;

import android.content.Context;

public class PushAgent {

    private static PushAgent instance;
    private int appStarts;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public synchronized void onAppStart() {
        appStarts++;
    }
}
