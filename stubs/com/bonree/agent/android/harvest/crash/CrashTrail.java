// Stand-in for the Bonree APM agent's crash trail: keeps the class of the last click handler entered.
package com.bonree.agent.android.harvest.crash;

import android.view.View;

public class CrashTrail {

    private static final CrashTrail INSTANCE = new CrashTrail();
    private volatile String lastClick;

    public static CrashTrail getInstance() {
        return INSTANCE;
    }

    public void onClickEventEnter(View view, Class<?> handler) {
        lastClick = handler == null ? null : handler.getName();
    }
}
