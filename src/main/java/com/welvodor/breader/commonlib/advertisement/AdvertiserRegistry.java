/*
 * Maps advertiser ids to adapter class names that AdManager instantiates by reflection. Only ids
 * that AdConfigManager reports as supported when this class is first loaded are registered, and
 * ids 1 and 2 share one implementation class.
 */
package com.welvodor.breader.commonlib.advertisement;

import android.util.SparseArray;

import com.welvodor.breader.commonlib.advertisement.config.AdConfigManager;

/**
 * 按广告商ID登记适配器实现类名，供反射创建
 */

public class AdvertiserRegistry {
    public static SparseArray<String> adapterClassNames = new SparseArray<>();

    static {
        if (AdConfigManager.isSupportAdvertiser(1)) {
            adapterClassNames.put(1,
                    "com.welvodor.breader.baiduad.BKAdImpl");
        }

        if (AdConfigManager.isSupportAdvertiser(2)) {
            adapterClassNames.put(2,
                    "com.welvodor.breader.baiduad.BKAdImpl");
        }

        if (AdConfigManager.isSupportAdvertiser(4)) {
            adapterClassNames.put(4,
                    "com.welvodor.breader.csjad.BKAdImpl");
        }

        if (AdConfigManager.isSupportAdvertiser(8)) {
            adapterClassNames.put(8,
                    "com.welvodor.breader.gdtad.BKAdImpl");
        }

        if (AdConfigManager.isSupportAdvertiser(128)) {
            adapterClassNames.put(128,
                    "com.welvodor.breader.sogouad.BKAdImpl");
        }
    }
}
