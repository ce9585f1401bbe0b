// Stand-in for the NBS (Tingyun) APM agent's JSON instrumentation: does the call it wraps.
package com.networkbench.agent.impl.instrumentation;

import org.json.JSONArray;

public class NBSJSONArrayInstrumentation {

    public static String toString(JSONArray array) {
        return array.toString();
    }
}
