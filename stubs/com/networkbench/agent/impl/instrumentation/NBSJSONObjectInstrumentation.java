// Stand-in for the NBS (Tingyun) APM agent's JSON instrumentation: does the call it wraps.
package com.networkbench.agent.impl.instrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class NBSJSONObjectInstrumentation {

    public static String toString(JSONObject json) {
        return json.toString();
    }

    public static JSONObject init(String text) throws JSONException {
        return new JSONObject(text);
    }
}
