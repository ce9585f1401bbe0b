// Stand-in for the Alipay SDK's PayTask (billing): no payment happens here, so payV2 answers
// unpaid ("6001", cancelled). Only a test's own call to setTestResult makes it answer another status.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile String testStatus;

    public PayTask(Activity activity) {
    }

    /** For tests only: the status payV2 answers from now on; null restores "6001". */
    public static void setTestResult(String status) {
        testStatus = status;
    }

    /** Blocks while the payment "runs", like the real call, then answers. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String status = testStatus != null ? testStatus : "6001";
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("memo", "6001".equals(status) ? "payment cancelled" : "");
        result.put("result", "");
        return result;
    }
}
