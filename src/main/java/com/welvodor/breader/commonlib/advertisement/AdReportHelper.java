/*
 * Turns an ad event and its config item into a tracking call that carries the advertiser name, the
 * ad code id and a placement label.
 */
package com.welvodor.breader.commonlib.advertisement;

import android.text.TextUtils;

import com.colossus.common.CommonLib;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigModel;
import com.welvodor.breader.commonlib.tracking.PageTracker;

import java.util.HashMap;

/**
 * 上报广告事件帮助类
 */
class AdReportHelper {
    /**
     * 上报广告事件
     */
    static void reportAdEvent(String event, AdConfigModel.AdPosItem adPosItem) {
        if (TextUtils.isEmpty(event) || adPosItem == null) {
            return;
        }

        HashMap<String, String> ext = new HashMap<>();

        // 广告商名称
        String advertiser = advertiserName(adPosItem.advertiserId);
        ext.put("advertiser", advertiser);

        // 广告id
        ext.put("ad_id", adPosItem.adCodeId);

        // 广告端，客户端
        if (adPosItem.adOffset != null) {
            ext.put("adOffset", String.valueOf(adPosItem.adOffset));
        }
        if (adPosItem.adOffsetByClient == 1) {
            ext.put("adOffset", "client");
        }

        // The adOffset label is overwritten in order, so showType 1 wins over a client offset,
        // which wins over the numeric offset: an item with adOffset 4 and adOffsetByClient 1 is
        // sent as client.
        if (adPosItem.showType == 1) {
            ext.put("adOffset", "independence");
        }

        PageTracker.onEvent(CommonLib.appContext, event, ext);
    }

    private static String advertiserName(int advertiserId) {
        switch (advertiserId) {
            case 1:
                return "baidu";

            case 2:
                return "baidu_yk";

            case 4:
                return "csj";

            case 8:
                return "gdt";

            case 128:
                return "sogou";

            // Unknown ids are reported as their decimal number, such as 16.
            default:
                return String.valueOf(advertiserId);
        }
    }
}
