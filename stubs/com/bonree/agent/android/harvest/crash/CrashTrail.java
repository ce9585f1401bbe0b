// Stand-in for the Bonree APM agent's crash trail: there is no agent, so a click entered is dropped.
package com.bonree.agent.android.harvest.crash;

import android.view.View;

public class CrashTrail {

    private static final CrashTrail INSTANCE = new CrashTrail();

    public static CrashTrail getInstance() {
        return INSTANCE;
    }

    public void onClickEventEnter(View view, Class<?> handler) {
    }
}
