// Stand-in for the Bonree APM agent's JSON instrumentation: does the call it wraps.
package com.bonree.agent.android.instrumentation;

import org.json.JSONObject;

public class JSONObjectInstrumentation {

    public static String toString(JSONObject json) {
        return json.toString();
    }
}
