/*
 * Gathers ad items that were shown or clicked and hands them out as JSON arrays. The add methods
 * put items into sets, so an item already pending is not added twice. The pop methods serialize
 * each pending item's advertiser, code id, local position and client-offset flag, then empty the
 * set.
 */
package com.welvodor.breader.commonlib.advertisement;

import com.welvodor.breader.commonlib.advertisement.config.AdConfigModel;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告统计收集器
 */

public class AdStatsCollector {
    private static volatile AdStatsCollector sInstance;

    /**
     * Held until the next popShowItemsJson; the order in the JSON follows HashSet iteration, not
     * insertion order.
     */
    private Set<AdConfigModel.AdPosItem> mPendingShowItems = new HashSet<>();
    private Set<AdConfigModel.AdPosItem> mPendingClickItems = new HashSet<>();

    private AdStatsCollector() {}

    public static AdStatsCollector getInstance() {
        if (sInstance == null) {
            synchronized (AdStatsCollector.class) {
                if (sInstance == null) {
                    sInstance = new AdStatsCollector();
                }
            }
        }
        return sInstance;
    }

    public void addShowItem(AdConfigModel.AdPosItem item) {
        if (item == null) {
            return;
        }
        mPendingShowItems.add(item);
    }

    public void addClickItem(AdConfigModel.AdPosItem item) {
        if (item == null) {
            return;
        }
        mPendingClickItems.add(item);
    }

    /**
     * Returns null when nothing is pending. The set is cleared even if building the JSON throws,
     * so those items are not kept for a later call.
     */
    public String popShowItemsJson() {
        String dataString = null;
        try {
            if (!mPendingShowItems.isEmpty()) {
                JSONArray arr = new JSONArray();

                for (AdConfigModel.AdPosItem item : mPendingShowItems) {
                    JSONObject obj = new JSONObject();
                    obj.put("advertiserId", item.advertiserId);
                    obj.put("adCodeId", item.adCodeId);
                    obj.put("adPos", item.adPosLocal);
                    obj.put("adOffsetByClient", item.adOffsetByClient);
                    arr.put(obj);
                }

                dataString = arr.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mPendingShowItems.clear();
        return dataString;
    }

    /**
     * Same format and clearing rule as popShowItemsJson, applied to clicks.
     */
    public String popClickItemsJson() {
        String dataString = null;
        try {
            if (!mPendingClickItems.isEmpty()) {
                JSONArray arr = new JSONArray();

                for (AdConfigModel.AdPosItem item : mPendingClickItems) {
                    JSONObject obj = new JSONObject();
                    obj.put("advertiserId", item.advertiserId);
                    obj.put("adCodeId", item.adCodeId);
                    obj.put("adPos", item.adPosLocal);
                    obj.put("adOffsetByClient", item.adOffsetByClient);
                    arr.put(obj);
                }

                dataString = arr.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mPendingClickItems.clear();
        return dataString;
    }

}
