/*
 * Builds event parameter maps and passes them to sendEvent, which starts one StatisticsTask per
 * event. Each helper creates a new HashMap per call.
 */
package com.welvodor.breader.commonlib.tracking;

import com.welvodor.breader.commonlib.stats.StatisticsTask;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件埋点
 */

public class EventTracker {
    /**
     * Sending happens in the StatisticsTask constructor.
     * Null maps are dropped here and again in the task.
     */
    public static void sendEvent(Map<String, String> params) {
        if (params == null) {
            return;
        }
        new StatisticsTask(params);
    }

    /**
     * 发送下载事件
     */
    public static void reportDownload(boolean isCache, boolean isFutureUrl, String errMsg) {
        Map<String, String> params = new HashMap<>();
        params.put("type", "download");
        params.put("isCache", String.valueOf(isCache));
        params.put("isFutureUrl", String.valueOf(isFutureUrl));
        // errMsg may be null, since HashMap accepts null values; how the request then sends it is
        // up to the request code.
        params.put("errMsg", errMsg);
        sendEvent(params);
    }

    public static void reportSourcePath(String source, String userPath) {
        Map<String, String> params = new HashMap<>();
        params.put("source", source);
        params.put("userPath", userPath);
        sendEvent(params);
    }

    public static void reportSourceAndPath(String source, String userPath) {
        // Sends the same two keys the same way as reportSourcePath.
        Map<String, String> params = new HashMap<>();
        params.put("source", source);
        params.put("userPath", userPath);
        sendEvent(params);
    }
}
