/*
 * Routes ad requests to per-advertiser adapters. requestAdConfig loads the config, and
 * handleAdConfig creates an adapter by reflection for each listed advertiser, keeping only those
 * whose init succeeds. The fetch and show methods check the ad item, look up the adapter and pass
 * the call on. A failed precondition, a missing adapter or a thrown exception each becomes the
 * callback's failure method, and a missing adapter also triggers a fresh config request. Static
 * helpers forward report events and keep a capped in-memory debug log.
 */
package com.welvodor.breader.commonlib.advertisement;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.colossus.common.CommonLib;
import com.colossus.common.utils.DateUtils;
import com.welvodor.breader.commonlib.advertisement.callback.BannerAdCallback;
import com.welvodor.breader.commonlib.advertisement.callback.NativeAdCallback;
import com.welvodor.breader.commonlib.advertisement.callback.RewardVideoCallback;
import com.welvodor.breader.commonlib.advertisement.callback.RewardVideoCallbackWrapper;
import com.welvodor.breader.commonlib.advertisement.callback.SplashAdCallback;
import com.welvodor.breader.commonlib.advertisement.callback.TemplateAdCallback;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigManager;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigModel;
import com.welvodor.breader.commonlib.data.CacheUpdatedEvent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 广告管理类
 */

public class AdManager {

    private static AdManager sInstance;

    /**
     * Maps advertiser id to an initialised adapter; written only in handleAdConfig, where a later
     * config replaces the entry for the same id.
     */
    private Map<Integer, AdvertiserAdapter> adapters = new HashMap<>();
    // 调试日志
    private static List<String> sDebugLogs;

    private AdManager() {
    }

    public static AdManager getInstance() {
        if (sInstance == null) {
            synchronized (AdManager.class) {
                if (sInstance == null) {
                    sInstance = new AdManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * The interaction config is requested only when ads are globally available; the main config
     * request always runs and fills the adapters on success, while a failure leaves the map
     * unchanged.
     */
    public void requestAdConfig() {
        if (AdConfigManager.isGlobalAdAvailable()) {
            AdConfigManager.requestInteractAdConfig(false);
        }

        // 请求配置信息
        AdConfigManager.requestAdConfig(new AdConfigManager.RequestAdConfigListener() {
            @Override
            public void onSuccess(AdConfigModel adConfig) {
                handleAdConfig(adConfig);
            }

            @Override
            public void onFailed() {

            }
        });
    }

    /**
     * 处理广告配置信息
     */
    private void handleAdConfig(AdConfigModel adConfig) {
        // Adapters whose init returns false are not stored, so later calls for that advertiser
        // fail and request the config again.
        for (AdConfigModel.Advertiser advertiser : adConfig.advertiserList) {
            AdvertiserAdapter adapter = createAdapter(advertiser.advertiserId);
            if (adapter != null && adapter.init(CommonLib.appContext, advertiser.appId)) {
                adapters.put(advertiser.advertiserId, adapter);
            }
        }

        // Posted after the map is updated, so listeners see the new adapters.
        EventBus.getDefault().post(new CacheUpdatedEvent());
    }

    /**
     * 创建广告适配器
     */
    private AdvertiserAdapter createAdapter(int advertiserId) {
        if (!AdConfigManager.isSupportAdvertiser(advertiserId)) {
            return null;
        }

        try {
            // An id with no registered class name makes Class.forName throw, which is caught below
            // and yields null; a class that is not an AdvertiserAdapter also yields null.
            Object object = Class.forName(AdvertiserRegistry.adapterClassNames.get(advertiserId)).newInstance();
            if (object instanceof AdvertiserAdapter) {
                return (AdvertiserAdapter) object;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 显示开屏广告
     */
    public void showSplashAd(Activity activity, AdConfigModel.AdPosItem adPosItem,
                             ViewGroup container, String fullScreenImgUrl,
                             final SplashAdCallback callback) {
        if (adPosItem == null || container == null || activity == null) {
            if (callback != null) {
                callback.onFailed();
            }
            return;
        }

        // 根据广告商创建对应的适配器
        AdvertiserAdapter adapter = createAdapter(adPosItem.advertiserId);
        // Splash uses a newly created adapter initialised with the activity instead of the map
        // entry, so it does not depend on the config having been loaded.
        if (adapter != null) {
            try {
                adapter.init(activity, adPosItem.appId);
                adapter.attachSplashView(activity, adPosItem, container, fullScreenImgUrl, callback);
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailed();
                }
            }
        } else {
            if (callback != null) {
                callback.onFailed();
            }
        }
    }

    /**
     * 获取信息流广告
     */
    public void fetchNativeAd(Context context, AdConfigModel.AdPosItem adPosItem,
                              final NativeAdCallback callback) {
        // Only items of adType 2 can be fetched as native ads.
        if (adPosItem == null || adPosItem.adType != 2 || context == null) {
            if (callback != null) {
                callback.onFetchFail();
            }
            return;
        }

        // 根据广告商查找对应的适配器
        AdvertiserAdapter adapter = getAdapter(adPosItem.advertiserId);
        if (adapter != null) {
            try {
                adapter.fetchNativeAd(context, adPosItem, callback);
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFetchFail();
                }
            }
        } else {
            if (callback != null) {
                callback.onFetchFail();
            }
        }
    }

    /**
     * 显示原生模板广告
     */
    public void showNativeTemplateAd(Activity activity, AdConfigModel.AdPosItem adPosItem, ViewGroup container, final TemplateAdCallback callback) {
        // Template ads need adType 5; a null container is not rejected here and is passed on to
        // the adapter.
        if (adPosItem == null || adPosItem.adType != 5 || activity == null) {
            if (callback != null) {
                callback.onAdFail();
            }
            return;
        }

        // 根据广告商查找对应的适配器
        AdvertiserAdapter adapter = getAdapter(adPosItem.advertiserId);
        if (adapter != null) {
            try {
                adapter.attachNativeTemplateAd(activity, adPosItem, container, callback);
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onAdFail();
                }
            }
        } else {
            if (callback != null) {
                callback.onAdFail();
            }
        }
    }

    /**
     * 显示横幅广告
     */
    public void showBannerAd(Activity activity, AdConfigModel.AdPosItem adPosItem, ViewGroup container, final BannerAdCallback callback) {
        // Banner ads need adType 3 and, unlike template ads, a non-null container.
        if (adPosItem == null || adPosItem.adType != 3 || activity == null || container == null) {
            if (callback != null) {
                callback.onAdFail();
            }
            return;
        }

        // 根据广告商查找对应的适配器
        AdvertiserAdapter adapter = getAdapter(adPosItem.advertiserId);
        if (adapter != null) {
            try {
                adapter.attachBannerView(activity, adPosItem, container, callback);
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onAdFail();
                }
            }
        } else {
            if (callback != null) {
                callback.onAdFail();
            }
        }
    }

    /**
     * 显示激励视频
     */
    public void showRewardVideoAd(Activity activity, AdConfigModel.AdPosItem adPosItem,
                                  int chapterId, final RewardVideoCallback callback) {
        if (adPosItem == null || activity == null) {
            if (callback != null) {
                callback.onAdFail();
            }
            return;
        }

        AdvertiserAdapter adapter = getAdapter(adPosItem.advertiserId);
        if (adapter != null) {
            // Advertiser id 4 is passed to the wrapper as a flag together with the caller's
            // callback.
            boolean isCsj = (adPosItem.advertiserId == 4);
            try {
                adapter.attachRewardVideoView(activity, adPosItem, chapterId,
                        new RewardVideoCallbackWrapper(callback, isCsj));
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onAdFail();
                }
            }
        } else {
            if (callback != null) {
                callback.onAdFail();
            }
        }
    }

    /**
     * Only adapters stored by handleAdConfig are notified; splash adapters created on the spot are
     * not.
     */
    public void onAppExit() {
        for (AdvertiserAdapter adapter : adapters.values()) {
            adapter.onAppExit();
        }
    }

    /**
     * 获取对应广告商的适配器，没有时重新请求配置
     */
    private AdvertiserAdapter getAdapter(int advertiserId) {
        // A miss returns null at once; the config request it starts can only help later calls.
        AdvertiserAdapter adapter = adapters.get(advertiserId);

        if (adapter == null) {
            requestAdConfig();
        }

        return adapter;
    }

    public static void reportEvent(String event, AdConfigModel.AdPosItem adPosItem) {
        AdReportHelper.reportAdEvent(event, adPosItem);
    }

    public static void logDebug(String msg) {
        // Nothing is recorded unless debug info is enabled in the config.
        if (TextUtils.isEmpty(msg) || !AdConfigManager.isShowDebugInfo()) {
            return;
        }

        if (sDebugLogs == null) {
            sDebugLogs = new LinkedList<>();
        }
        msg += " _ " + DateUtils.getCurrentTime("HH:mm:ss:SS");
        // Newest entries go first. Past 200 entries the list is cut back to the newest 150, so on
        // the 201st add indices 150 to 200 are removed.
        sDebugLogs.add(0, msg);

        if (sDebugLogs.size() > 200) {
            sDebugLogs.subList(150, sDebugLogs.size()).clear();
        }
    }

    /**
     * Joins the log newest first, one entry per line each followed by a newline; returns an empty
     * string when nothing was ever logged.
     */
    public static String getDebugLog() {
        if (sDebugLogs == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        for (String s : sDebugLogs) {
            sb.append(s);
            sb.append("\n");
        }

        return sb.toString();
    }
}
