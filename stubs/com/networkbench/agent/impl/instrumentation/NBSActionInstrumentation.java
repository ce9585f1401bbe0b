// Stand-in for the NBS (Tingyun) APM agent's click tracing: counts the click handlers running.
package com.networkbench.agent.impl.instrumentation;

import android.view.View;

public class NBSActionInstrumentation {

    private static int openClicks;

    public static synchronized void onClickEventEnter(View view, Object listener) {
        openClicks++;
    }

    public static synchronized void onClickEventExit() {
        if (openClicks > 0) {
            openClicks--;
        }
    }
}
