/*
 * Holds the app-wide ad configuration in static state and hands out ad items by position number.
 * requestAdConfig fetches the whole configuration through AdConfigRequest and keeps it in
 * sConfigModel. When global ads are off, it strips the configuration down to positions 1, 11 and
 * 12. It also caches the position-1 item as JSON in preferences for getSplashAdInfo.
 * getAvailableAdPosItemAndSupplement takes the next item for a position, drops it if its ad type
 * does not fit the position, and then calls supplementAdPosItem, which issues a per-position
 * AdConfigRequest to top the list up or replace it. sIsRequesting and requestingPosition make new
 * requests get skipped while one of the same kind is pending.
 */
package com.welvodor.breader.commonlib.advertisement.config;

import android.text.TextUtils;

import com.colossus.common.network.listener.RequestListener;
import com.colossus.common.utils.GsonUtils;
import com.colossus.common.utils.PreferenceUtils;
import com.welvodor.breader.commonlib.advertisement.event.InteractExposureEvent;
import com.welvodor.breader.commonlib.advertisement.model.InteractBean;
import com.welvodor.breader.commonlib.advertisement.model.InteractModel;
import com.welvodor.breader.commonlib.advertisement.model.YKAdModel;
import com.welvodor.breader.commonlib.advertisement.request.InteractConfigRequest;
import com.welvodor.breader.commonlib.advertisement.request.YKAdRequest;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AdConfigManager {

    /**
     * Last configuration from a full request; it stays null until the first success, and while it
     * is null getAdPosInfo keeps starting new full requests.
     */
    private static AdConfigModel sConfigModel;
    /**
     * When false, a successful full request removes every position except 1, 11 and 12, plus any
     * null entries, from the new configuration's list.
     */
    private static boolean sAdAvailable;
    /**
     * Bit mask sent with every request; isSupportAdvertiser tests one bit against it, e.g. mask 6
     * and advertiser 2 gives 6 & 2 = 2, so true, while advertiser 1 gives 0, so false.
     */
    private static int sSupportAdvertisers;
    private static boolean sIsRequesting;//广告配置是否正在请求中
    /**
     * Counts finished attempts, successes and failures alike; once it reaches 5, getAdPosInfo
     * stops starting requests while the configuration is still null.
     */
    private static int sRequestCount;//广告配置请求次数
    /**
     * Interaction ad entries that requestInteractAdConfig appends on each success; nothing in this
     * class clears the list.
     */
    private static List<InteractBean> adInteractList = new ArrayList<>();
    /**
     * Lets only the first refill of position 5 in this process send isFirst as true.
     */
    private static boolean sIsFirstBookViewSupplement = true;
    /**
     * Read from preferences once, at class load; setShowDebugInfo changes only this in-memory
     * value.
     */
    private static boolean sShowDebugInfo = PreferenceUtils.getBoolean("KEY_SHOW_AD_DEBUG_INFO", false);

    /**
     * Positions with a refill pending; requestAndSupplementAdConfig adds the position on start and
     * removes it on every outcome, so a later refill can run.
     */
    private static Set<Integer> requestingPosition = new HashSet<>();


    public static boolean isGlobalAdAvailable() {
        return sAdAvailable;
    }

    public static void setGlobalAdAvailable(boolean adAvailable) {
        sAdAvailable = adAvailable;
    }

    /**
     * With no configuration yet, this starts a full request while fewer than 5 have finished and
     * returns null, so callers must handle null on early calls.
     */
    public static AdConfigModel.AdPosInfo getAdPosInfo(int adPos) {
        if (sConfigModel == null) {// 广告配置为空，重新请求
            if(sRequestCount<5){
                requestAdConfig(null);
            }
            return null;
        }
        return sConfigModel.getAdPosInfo(adPos);
    }

    public static void setAdPosInfo(int adPos, AdConfigModel.AdPosInfo adPosInfo) {
        if (sConfigModel == null) {// 广告配置为空，不处理
            return;
        }
        sConfigModel.setAdPosInfo(adPos, adPosInfo);
    }

    /**
     * 获取广告位信息并补充广告
     */
    synchronized public static AdConfigModel.AdPosItem getAvailableAdPosItemAndSupplement(int adPos) {
        AdConfigModel.AdPosInfo adPosInfo = getAdPosInfo(adPos);
        // Needs hasData to be exactly 1 here, while supplementAdPosItem only rejects 0.
        if (adPosInfo == null || adPosInfo.hasData != 1) {// 没有配置
            return null;
        }
        // In mode 1 this only peeks at the head; in other modes it removes it, so each call uses
        // up one item.
        AdConfigModel.AdPosItem adPosItem = adPosInfo.getFirstAdPosItem();
        // 广告位与广告类型不匹配时不返回
        if (adPosItem != null) {
            // Allowed types: positions 4, 5, 10 and 18 take type 2; positions 2, 3 and 6 to 9 take
            // 2 or 3; position 1 takes 1; positions 11 and 12 take 4; any other position accepts
            // any type. An item that does not match is still removed from the list outside mode 1,
            // and null is returned.
            if (adPos == 4 || adPos == 5 || adPos == 10 || adPos == 18) {
                if (adPosItem.adType != 2) {
                    adPosItem = null;
                }
            } else if (adPos == 2 || adPos == 3 || adPos == 6 || adPos == 7 || adPos == 8 || adPos == 9) {
                if (adPosItem.adType != 2 && adPosItem.adType != 3) {
                    adPosItem = null;
                }
            } else if (adPos == 1) {
                if (adPosItem.adType != 1) {
                    adPosItem = null;
                }
            }else if (adPos == 11
                    || adPos == 12) {
                if (adPosItem.adType != 4) {
                    adPosItem = null;
                }
            }
        }
        // Runs even when the item was rejected or absent, so a drained list still gets refilled.
        supplementAdPosItem(adPos);
        return adPosItem;
    }

    /**
     * 补充广告
     */
    private static void supplementAdPosItem(int adPos) {
        // Goes through getAdPosInfo, so with no configuration it may start a full request instead
        // of a refill.
        AdConfigModel.AdPosInfo adPosInfo = getAdPosInfo(adPos);
        if (adPosInfo == null || adPosInfo.hasData == 0) {// 未配置该广告
            return;
        }
        // Mode 0 always passes; mode 1 passes only after its interval has elapsed; any other mode
        // never refills.
        if (!adPosInfo.needSupplement()) {// 满足补充条件时才需要补充
            return;
        }
        // Mode 1 replaces the whole position with a fresh server list and sends page size 0, which
        // AdConfigRequest leaves out of the parameters.
        if (adPosInfo.getAdAlgMode() == 1) {

            requestAndSupplementAdConfig(adPos, 0);//重新请求获取广告
            return;
        }
        // Outside mode 1, the list is topped up when it runs low, with the page size as the count
        // asked for. Example: position 4 with 10 items left asks for 10 more, while with 11 left
        // nothing happens. Position 6 is never topped up here, and position 1 only when its list
        // is empty.
        switch (adPos) {
            case 1:
                if (adPosInfo.adList.size() == 0) {
                    requestAndSupplementAdConfig(adPos, 1);//重新请求获取广告
                }
                break;
            case 5:
                if (adPosInfo.adList.size() <= 2) {
                    requestAndSupplementAdConfig(adPos, 5);//重新请求获取广告
                }
                break;
            case 6:
                break;
            case 10:
                if (adPosInfo.adList.size() <= 2) {
                    requestAndSupplementAdConfig(adPos, 2);//重新请求获取广告
                }
                break;
            case 18:
                if (adPosInfo.adList.size() <= 2) {
                    requestAndSupplementAdConfig(adPos, 2);//重新请求获取广告
                }
                break;
            case 4:
                if (adPosInfo.adList.size() <= 10) {
                    requestAndSupplementAdConfig(adPos, 10);//重新请求获取广告
                }
                break;
            default:
                if (adPosInfo.adList.size() <= 2) {
                    requestAndSupplementAdConfig(adPos, 5);//重新请求获取广告
                }
                break;
        }
    }

    /**
     * Taking the position-1 item also removes it outside mode 1; an empty string is stored when no
     * item fits, and getSplashAdInfo reads that as absent.
     */
    private static void storeSplashAdInfo() {
        AdConfigModel.AdPosItem adPosItem = getAvailableAdPosItemAndSupplement(1);
        if (adPosItem != null) {
            PreferenceUtils.put("KEY_AD_INFO_SPLASH", GsonUtils.toJson(adPosItem));
        } else {
            PreferenceUtils.put("KEY_AD_INFO_SPLASH", "");
        }
    }

    /**
     * Reads from preferences rather than sConfigModel, so it can return a value stored by an
     * earlier run before any configuration loads.
     */
    public static AdConfigModel.AdPosItem getSplashAdInfo() {
        String oldAdInfo = PreferenceUtils.getString("KEY_AD_INFO_SPLASH");
        if (!TextUtils.isEmpty(oldAdInfo)) {
            return GsonUtils.fromJson(oldAdInfo, AdConfigModel.AdPosItem.class);
        }
        return null;
    }

    public static int getSupportAdvertisers() {
        return sSupportAdvertisers;
    }

    public static void setSupportAdvertisers(int supportAdvertisers) {
        sSupportAdvertisers = supportAdvertisers;
    }

    public static boolean isSupportAdvertiser(int advertiser) {
        return (advertiser & sSupportAdvertisers) != 0;
    }

    public static void requestAdConfig(RequestAdConfigListener listener) {
        requestAdConfig(listener, 0, false, true);
    }

    /**
     * Full fetch with one retry: the first failure calls this again with isRetry true, and only a
     * second failure reaches listener.onFailed. Public callers pass position 0 and ask for the
     * splash item to be stored.
     */
    private static void requestAdConfig(RequestAdConfigListener listener, int adPos, boolean isRetry, boolean isNeedStore) {
        // A call made while a request is pending is dropped, and its listener is never called.
        if (sIsRequesting) {// 正在请求中，直接不处理
            return;
        }
        sIsRequesting = true;
        new AdConfigRequest(getSupportAdvertisers(), adPos, 0, false, new RequestListener() {

            @Override
            public void success(Object t) {
                sConfigModel = (AdConfigModel) t;
                // With global ads off, other positions then look unconfigured, and
                // getAvailableAdPosItemAndSupplement returns null for them.
                if (!isGlobalAdAvailable()) {
                    Iterator<AdConfigModel.AdPosInfo> iterator = sConfigModel.adInfoList.iterator();
                    while (iterator.hasNext()) {
                        AdConfigModel.AdPosInfo adPosInfo = iterator.next();
                        if (adPosInfo == null || (adPosInfo.adPos != 1 && adPosInfo.adPos != 11 && adPosInfo.adPos != 12)) {
                            iterator.remove();
                        }
                    }
                }
                // The listener gets the filtered model before the splash item is stored.
                if (listener != null) {
                    listener.onSuccess(sConfigModel);
                }

                if (isNeedStore) {// 是否需要存储开屏广告信息
                    storeSplashAdInfo();
                }

                // Reset only after the listener and storing, so any full request started from
                // within them is dropped.
                sIsRequesting = false;
                sRequestCount++;


            }

            @Override
            public void fail(String message) {
                // 先结束本次请求状态，重试请求才能发出
                sIsRequesting = false;
                sRequestCount++;
                if (isRetry) {
                    if (listener != null) {
                        listener.onFailed();
                    }
                } else {
                    // The retry keeps the same position, listener and store flag.
                    requestAdConfig(listener, adPos, true, isNeedStore);
                }
            }
        });

    }

    /**
     * Appends the server's interaction list and, when isExposured is set, posts
     * InteractExposureEvent even if the list was empty; failures are ignored.
     */
    public static void requestInteractAdConfig(final boolean isExposured) {
        new InteractConfigRequest(new RequestListener() {

            @Override
            public void success(Object t) {
                List<InteractBean> interactList = ((InteractModel) t).adInfoList;
                if(interactList!=null&&interactList.size()>0) {
                    adInteractList.addAll(interactList);
                }
                if(isExposured) {
                    EventBus.getDefault().post(new InteractExposureEvent());
                }
            }

            @Override
            public void fail(String message) {

            }
        });
    }


    public interface onYKModelCallback {
        void onYKModel(YKAdModel model);
    }

    /**
     * Posts requestParam to a fixed endpoint and hands the Gson-parsed YKAdModel to the callback;
     * no failure path reaches the callback here.
     */
    public static void requestYKAD(onYKModelCallback callback,String requestParam) {
        new YKAdRequest(new YKAdRequest.YKResultListener() {
            @Override
            public void onYKResult(String result) {
                YKAdModel model=GsonUtils.fromJson(result, YKAdModel.class);
                callback.onYKModel(model);
            }
        }, "https://ssp.qknode.com/ssp/recom", requestParam);
    }

    /**
     * Returns the live list itself, so callers see later appends and changes they make affect this
     * class.
     */
    public static List<InteractBean> getAdInteractList(){
        return adInteractList;
    }

    /**
     * Refill for one position: a second call for the same position is dropped while the first is
     * pending, and every callback path removes the position again.
     */
    private static void requestAndSupplementAdConfig(final int adPos, int pageSize) {
        if (requestingPosition.contains(adPos)) {
            return;
        }
        requestingPosition.add(adPos);
        boolean isFirst = false;
        // Only position 5 ever sends isFirst true, and only on its first refill.
        if (adPos == 5 && sIsFirstBookViewSupplement) {
            isFirst = true;
            sIsFirstBookViewSupplement = false;
        }
        new AdConfigRequest(getSupportAdvertisers(), adPos, pageSize, isFirst, new RequestListener() {
            @Override
            public void success(Object t) {
                AdConfigModel model = (AdConfigModel) t;
                if (model == null) {
                    requestingPosition.remove(adPos);
                    return;
                }

                // Only the first entry for this position is used, and the current entry's mode
                // decides the merge. In mode 1 the new position object replaces the old one in the
                // map; otherwise its items are appended after the unused ones.
                for (AdConfigModel.AdPosInfo adPosInfo : model.adInfoList) {// 查找对应广告位返回的数据
                    if (adPosInfo == null || adPosInfo.adPos != adPos) {
                        continue;
                    }
                    AdConfigModel.AdPosInfo currentPosInfo = getAdPosInfo(adPos);
                    // If the current configuration has no such position, the returned data is
                    // discarded.
                    if (currentPosInfo != null) {
                        if (currentPosInfo.getAdAlgMode() == 1) {
                            setAdPosInfo(currentPosInfo.adPos, adPosInfo);
                        } else {
                            currentPosInfo.adList.addAll(adPosInfo.adList);
                        }
                    }
                    break;
                }
                requestingPosition.remove(adPos);
            }

            @Override
            public void fail(String message) {
                requestingPosition.remove(adPos);
            }
        });
    }

    /**
     * Returns null until a full configuration has loaded.
     */
    public static AdConfigModel.RewardVideoConfig getRewardVideoConfig() {
        if (sConfigModel != null) {
            return sConfigModel.rewardVideoConfig;
        }
        return null;
    }


    /**
     * Empties the position and asks for a refill; in mode 1 the refill runs only once
     * needSupplement allows it, so the position can stay empty until then.
     */
    public static void clearSpecialPositionAdInfo(int position) {


        AdConfigModel.AdPosInfo adPosInfo = getAdPosInfo(position);
        if (adPosInfo == null) {
            return;
        }
        List<AdConfigModel.AdPosItem> adPosItems = adPosInfo.adList;
        if (adPosItems == null) {
            return;
        }

        if (adPosItems.size() == 0) {// 广告已经用完，重新补充
            supplementAdPosItem(position);
            return;
        }
        adPosItems.clear();//清除广告位的数据
        supplementAdPosItem(position);
    }

    public static boolean isShowDebugInfo() {
        return sShowDebugInfo;
    }

    public static void setShowDebugInfo(boolean showDebugInfo) {
        sShowDebugInfo = showDebugInfo;
    }

    public interface RequestAdConfigListener {
        void onSuccess(AdConfigModel model);

        void onFailed();
    }


}
