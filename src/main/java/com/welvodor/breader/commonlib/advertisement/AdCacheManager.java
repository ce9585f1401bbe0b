/*
 * Keeps two in-memory queues of ready-to-show ads, one for feed position 5 and one for template
 * position 10, and refills them in the background. preload checks each position's config and calls
 * loadAd. loadAd picks a source by the item's stub flag and API type, fetches the ad, downloads
 * its image with Glide, and only then offers the ad to the queue. Failed SDK loads fall through
 * the item's nextNodeLocal chain via loadNextNode. pollAd and isAdReady read the queues and
 * trigger another preload, and the two counters decide which cached feed ads get client-placement
 * or full-screen flags.
 */
package com.welvodor.breader.commonlib.advertisement;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.colossus.common.CommonLib;
import com.colossus.common.network.callback.RequestCallback;
import com.welvodor.breader.commonlib.advertisement.callback.NativeAdCallback;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigManager;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigModel;
import com.welvodor.breader.commonlib.advertisement.config.AdStubInfoRequest;
import com.welvodor.breader.commonlib.advertisement.model.BaseNativeAd;
import com.welvodor.breader.commonlib.advertisement.model.YKAdBean;
import com.welvodor.breader.commonlib.advertisement.model.YKAdModel;
import com.welvodor.breader.commonlib.advertisement.nativead.ApiNativeAd;
import com.welvodor.breader.commonlib.advertisement.nativead.YkNativeAd;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 广告缓存管理类
 */

public class AdCacheManager {
    private static AdCacheManager sInstance;
    /**
     * Tied to the main looper; used to start Glide loads and to clear isRefreshing once the
     * forced-refresh window ends.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Feed ads for position 5 whose image is already decoded into mBitmap; filled by loadAd
     * callbacks and drained by pollAd.
     */
    private Queue<BaseNativeAd> mNativeAdQueue = new LinkedList<>();
    /**
     * Template ads for position 10; preloadTemplateAds only requests a new one when this queue is
     * empty.
     */
    private Queue<BaseNativeAd> mTemplateAdQueue = new LinkedList<>();

    /**
     * Counts SDK feed ads cached since the last client-offset flag; it persists across loads and
     * resets to 0 when the interval is reached.
     */
    private int mFeedAdCounter;
    /**
     * Counts SDK feed ads cached since the last full-screen flag; it persists across loads and
     * resets the same way.
     */
    private int mFullScreenAdCounter;

    /**
     * Set only by a forced preload and cleared five seconds later on the main thread; while it is
     * true, every preload call returns at once, including the unforced calls from pollAd and
     * isAdReady.
     */
    private boolean isRefreshing;

    private AdCacheManager() {
    }
    
    /**
     * Double-checked creation: the check outside the lock skips locking once the instance exists.
     */
    public static AdCacheManager getInstance() {
        if (sInstance == null) {
            synchronized (AdCacheManager.class) {
                if (sInstance == null) {
                    sInstance = new AdCacheManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 预先刷新信息流广告和原生模板广告
     */
    public void preload(boolean force) {
        // A forced refresh blocks all further preloads, forced or not, until its five-second timer
        // fires.
        if (isRefreshing) {
            return;
        }

        if (force) {
            isRefreshing = true;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isRefreshing = false;
                }
            }, 5000L);
        }
        // Any exception from config lookup or loading is printed and swallowed, so callers such as
        // pollAd still return normally.
        try {
            preloadFeedAds();
            preloadTemplateAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 预先刷新信息流广告
     */
    private void preloadFeedAds() {
        AdConfigModel.AdPosInfo adPosInfo = AdConfigManager.getAdPosInfo(5);
        //开关关闭或者没有广告商
        if (adPosInfo == null || adPosInfo.hasData == 0) {
            return;
        }

        // In algorithm mode 1 a single new load is requested only when at most one ad is left, so
        // a queue of 0 or 1 gets exactly one request.
        if (adPosInfo.getAdAlgMode() == 1 && mNativeAdQueue.size() <= 1) {
            AdConfigModel.AdPosItem item = AdConfigManager.getAvailableAdPosItemAndSupplement(5);
            loadAd(5, item, mNativeAdQueue);
        } else if (adPosInfo.getAdAlgMode() == 0 && mNativeAdQueue.size() < 5) {
            //信息流广告随机展示
            for (int i = 0; i < 5 - mNativeAdQueue.size() ; i ++) {
                // Mode 0 tops the queue up toward five, and the bound 5 - size is re-read on each
                // pass. If the size stays at 2 during the loop, i runs from 0 to 2 and three loads
                // start. Each pass asks the config manager again for an available item.
                AdConfigModel.AdPosItem item = AdConfigManager.getAvailableAdPosItemAndSupplement(5);
                loadAd(5, item, mNativeAdQueue);
            }
        }
    }

    /**
     * 预先刷新模板广告
     */
    private void preloadTemplateAds() {
        AdConfigModel.AdPosInfo adPosInfo = AdConfigManager.getAdPosInfo(10);
        //开关关闭或者没有广告商
        if (adPosInfo == null || adPosInfo.hasData == 0) {
            return;
        }

        // Both modes keep at most one template ad requested ahead: mode 1 checks isEmpty and mode
        // 0 checks size below 1, so the loop body runs once on an empty queue.
        if (adPosInfo.getAdAlgMode() == 1 && mTemplateAdQueue.isEmpty()) {
            AdConfigModel.AdPosItem item = AdConfigManager.getAvailableAdPosItemAndSupplement(10);
            loadAd(10, item, mTemplateAdQueue);
        } else if (adPosInfo.getAdAlgMode() == 0 && mTemplateAdQueue.size() < 1) {
            //预取一个
            for (int i = 0; i < 1 - mTemplateAdQueue.size() ; i ++) {
                AdConfigModel.AdPosItem item = AdConfigManager.getAvailableAdPosItemAndSupplement(10);
                loadAd(10, item, mTemplateAdQueue);
            }
        }
    }

    /**
     * 加载广告
     */
    private void loadAd(final int adPos, AdConfigModel.AdPosItem item, final Queue<BaseNativeAd> queue) {
        // A null item means the config had nothing available; nothing is loaded and no event is
        // reported.
        if (item == null) {
            return;
        }

        // An expireLocal of 0 means no expiry; a positive value already in the past skips the item
        // without trying its next node.
        if (item.expireLocal > 0L && System.currentTimeMillis() > item.expireLocal) {
            // 广告过期
            return;
        }

        // A stub item carries no ad itself. The stub request returns a fresh config, and for each
        // matching position that has data, the first list entry is removed and loaded with the
        // same queue.
        if (item.isStub == 1) {
            new AdStubInfoRequest(item.appId, item.adCodeId, adPos, item.advertiserId, new RequestCallback() {
                @Override
                public void success(Object obj) {
                    if (obj instanceof AdConfigModel) {
                        AdConfigModel model = (AdConfigModel) obj;
                        for (AdConfigModel.AdPosInfo info : model.adInfoList) {
                            if (info != null && info.adPos == adPos && info.hasData == 1 && !info.adList.isEmpty()) {
                                // The recursive call repeats the expiry and type checks, so a
                                // returned item may itself be another stub.
                                loadAd(adPos, info.adList.remove(0), queue);
                            }
                        }
                    }
                }

                // A failed stub request is dropped without trying a next node or reporting an
                // event.
                @Override
                public void fail(String msg) {

                }
            });
        } else if (item.adApiType == 2 && item.adApiResult != null) {
            // 自定义API广告
            final ApiNativeAd ad = new ApiNativeAd(item.adApiResult, item);
            ad.mTitle = item.adApiResult.title;
            ad.mDesc = item.adApiResult.desc;
            // When the description is empty but a title exists, the title is reused, so the ad can
            // still pass the non-empty description check before it is queued.
            if (TextUtils.isEmpty(item.adApiResult.desc) && !TextUtils.isEmpty(item.adApiResult.title)) {
                ad.mDesc = ad.mTitle;
            }
            ad.mLinkUrl = item.adApiResult.link;

            // This path only queues an ad after its image bitmap is set, so an ad without an image
            // URL is abandoned here.
            if (TextUtils.isEmpty(item.adApiResult.src) || TextUtils.isEmpty(item.adApiResult.src.trim())) {
                return;
            }

            // The Glide load is started from the main thread, so it may begin after loadAd has
            // already returned.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Glide.with(CommonLib.appContext)
                            .load(item.adApiResult.src)
                            .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource,
                                      GlideAnimation<? super GlideDrawable> transition) {
                            // Only bitmap-backed drawables are accepted; any other drawable type
                            // is ignored without a report.
                            if (resource instanceof GlideBitmapDrawable) {
                                ad.mBitmap = ((GlideBitmapDrawable) resource).getBitmap();
                                if (!TextUtils.isEmpty(ad.mDesc)) {
                                    queue.offer(ad);
                                }
                                // Success is reported whenever the bitmap arrives, even if the ad
                                // was not queued because it lacked a description.
                                AdManager.reportEvent("AD_BOOK_VIEW_CACHE_SUCC", item);
                            }
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable drawable) {
                            super.onLoadFailed(e, drawable);
                            // A failed image is only reported; unlike the SDK path, this path does
                            // not try the next node.
                            AdManager.reportEvent("AD_BOOK_VIEW_CACHE_FAILED", item);
                        }
                    });
                }
            });
        } else if (item.adApiType == 4) {
            // The ad code id is required because it is passed to requestYKAD as the slot to fetch.
            if (TextUtils.isEmpty(item.adCodeId)) {
                return;
            }
            AdConfigManager.requestYKAD(new AdConfigManager.onYKModelCallback() {
                @Override
                public void onYKModel(YKAdModel model) {
                    // Only the first bean of the response is used; an empty or missing list ends
                    // the load silently.
                    if (model == null || model.data == null || model.data.size() <= 0) {
                        return;
                    }
                    YKAdBean ykAdBean = model.data.get(0);

                    final YkNativeAd ad = new YkNativeAd(ykAdBean, item);
                    if (ykAdBean == null) {
                        return;
                    }
                    ad.mTitle = ykAdBean.adtitle;
                    ad.mDesc = ykAdBean.adDescription;
                    ad.mLinkUrl = ykAdBean.clickUrl;

                    List<YKAdBean.Creative> creativeList = ykAdBean.creatives;
                    if (creativeList == null || creativeList.isEmpty()) {
                        return;
                    }

                    // The first creative's URL is the image to cache; a blank URL drops the ad.
                    final String url = creativeList.get(0).url;
                    if (url == null || TextUtils.isEmpty(url.trim())) {
                        return;
                    }

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Glide.with(CommonLib.appContext)
                                    .load(url)
                                    .into(new SimpleTarget<GlideDrawable>() {
                                        @Override
                                        public void onResourceReady(GlideDrawable resource,
                                                      GlideAnimation<? super GlideDrawable> transition) {
                                            if (resource instanceof GlideBitmapDrawable) {
                                                ad.mBitmap = ((GlideBitmapDrawable) resource).getBitmap();
                                                // Both a non-null bitmap and a non-empty description
                                                // are required here; this type has no title
                                                // fallback.
                                                if (ad.mBitmap != null && !TextUtils.isEmpty(ad.mDesc)) {
                                                    queue.offer(ad);
                                                }
                                                AdManager.reportEvent("AD_BOOK_VIEW_CACHE_SUCC", item);
                                            }
                                        }

                                        @Override
                                        public void onLoadFailed(Exception e, Drawable drawable) {
                                            super.onLoadFailed(e, drawable);
                                            // As with the API type, a failed image is reported but
                                            // no next node is tried.
                                            AdManager.reportEvent("AD_BOOK_VIEW_CACHE_FAILED", item);
                                        }
                                    });
                        }
                    });
                }
            }, item.adCodeId);
        } else if (item.adApiType == 1) {
            // SDK原生广告
            AdManager.getInstance().fetchNativeAd(CommonLib.appContext, item, new NativeAdCallback() {
                // AdManager.fetchNativeAd fails at once unless the item's adType is 2 and an
                // adapter for its advertiser is registered, so those cases land in onFetchFail
                // below.
                @Override
                public void onFetchSuccess(final BaseNativeAd ad) {
                    // 加载图片缓存
                    Glide.with(CommonLib.appContext)
                            .load(ad.mContentImg)
                            .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource,
                                      GlideAnimation<? super GlideDrawable> transition) {
                            // Unlike the other types, the SDK ad is queued on any bitmap without a
                            // description check.
                            if (resource instanceof GlideBitmapDrawable) {
                                ad.mBitmap = ((GlideBitmapDrawable) resource).getBitmap();
                                queue.offer(ad);

                                AdManager.reportEvent("AD_BOOK_VIEW_CACHE_SUCC", item);

                                // 动态调整广告位点
                                if (item.adPosLocal == 5) {
                                    // The position config is read again at callback time, so the
                                    // current algorithm settings apply.
                                    AdConfigModel.AdAlgInfo adAlgInfo = AdConfigManager.getAdPosInfo(5).adAlgInfo;
                                    if (adAlgInfo != null && adAlgInfo.adAlgMode == 1) {
                                        // Cloning first means the flags below change only this
                                        // ad's own copy, not the object ad.adPosItem referred to
                                        // before.
                                        ad.adPosItem = ad.adPosItem.clone();

                                        //全局广告位点
                                        if (adAlgInfo.adOffsetInterval > 0) {
                                            // Worked example with adOffsetInterval 3: the first
                                            // three cached ads get flag 0 and raise the counter to
                                            // 3, then the next showType 0 ad gets flag 1 and
                                            // resets the counter to 0. Ads with another showType
                                            // always get 0 but still count.
                                            if (item.showType == 0 && mFeedAdCounter >= adAlgInfo.adOffsetInterval) {
                                                ad.adPosItem.adOffsetByClient = 1;
                                                mFeedAdCounter = 0;
                                            } else {
                                                ad.adPosItem.adOffsetByClient = 0;
                                                mFeedAdCounter++;
                                            }
                                        }

                                        //全屏广告位点
                                        if (adAlgInfo.fullScreenAdInterval > 0) {
                                            // Same scheme for full-screen ads, except only
                                            // showType 1 ads can receive the flag; all other ads
                                            // get 0 and advance mFullScreenAdCounter.
                                            if (item.showType == 1 && mFullScreenAdCounter >= adAlgInfo.fullScreenAdInterval) {
                                                ad.adPosItem.isFullScreenAd = 1;
                                                mFullScreenAdCounter = 0;
                                            } else {
                                                ad.adPosItem.isFullScreenAd = 0;
                                                mFullScreenAdCounter++;
                                            }
                                        }
                                    }
                                }

                                if (item.adPosLocal == 5) {
                                    AdManager.logDebug("成功 " + item.adCodeId);
                                }
                            }
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable drawable) {
                            super.onLoadFailed(e, drawable);
                            // The fetched ad is released because it will never be queued, and then
                            // the next node in the fallback chain is tried.
                            ad.destory();

                            loadNextNode(adPos, item, queue);
                            AdManager.reportEvent("AD_BOOK_VIEW_CACHE_FAILED", item);

                            if (item.adPosLocal == 5) {
                                AdManager.logDebug("图片加载失败 " + item.adCodeId);
                            }
                        }
                    });
                }

                @Override
                public void onFetchFail() {
                    // A failed fetch goes straight to the fallback node; if the chain ends, the
                    // queue stays short until the next preload.
                    loadNextNode(adPos, item, queue);
                    AdManager.reportEvent("AD_BOOK_VIEW_CACHE_FAILED", item);

                    if (item.adPosLocal == 5) {
                        AdManager.logDebug("拉取失败 " + item.adCodeId);
                    }
                }
            });
        }
    }

    /**
     * 加载下一个节点
     */
    private void loadNextNode(int pos, AdConfigModel.AdPosItem item, Queue<BaseNativeAd> queue) {
        // The fallback chain ends when there is no next node; a next node goes through all of
        // loadAd's checks again, including expiry.
        if (item == null || item.nextNodeLocal == null || queue == null) {
            return;
        }
        loadAd(pos, item.nextNodeLocal, queue);
    }

    /**
     * Returns the oldest unexpired ad from the chosen queue, or null when none is left, and
     * destroys and drops any expired ads found on the way. Every return path calls preload(false),
     * so taking an ad starts refilling, though that call does nothing during a forced refresh.
     */
    public BaseNativeAd pollAd(boolean template) {
        BaseNativeAd baseNativeAd;

        if (template) {
            while (!mTemplateAdQueue.isEmpty()) {
                baseNativeAd = mTemplateAdQueue.poll();
                if (baseNativeAd == null) {
                    break;
                }
                // Same expiry rule as loadAd: 0 never expires; otherwise the ad is valid strictly
                // before expireLocal.
                if (baseNativeAd.adPosItem.expireLocal == 0L || System.currentTimeMillis() < baseNativeAd.adPosItem.expireLocal) {
                    preload(false);
                    return baseNativeAd;
                }
                baseNativeAd.destory();
            }
        } else {
            while (!mNativeAdQueue.isEmpty()) {
                baseNativeAd = mNativeAdQueue.poll();
                if (baseNativeAd == null) {
                    break;
                }
                if (baseNativeAd.adPosItem.expireLocal == 0L || System.currentTimeMillis() < baseNativeAd.adPosItem.expireLocal) {
                    preload(false);
                    return baseNativeAd;
                }
                baseNativeAd.destory();
            }
        }

        // 继续预加载
        preload(false);
        return null;
    }

    /**
     * Starts a preload first and then answers from the current queue state, so a false answer can
     * turn true once the started loads finish. Feed readiness also needs the screen index to reach
     * the head ad's adInterval: with adInterval 3, index 2 gives false and index 3 gives true. The
     * head ad is only peeked, not removed or checked for expiry.
     */
    public boolean isAdReady(boolean template, int indexInfoFlow) {
        preload(false);
        if (template) {
            return mTemplateAdQueue != null && !mTemplateAdQueue.isEmpty();
        } else {
            if (mNativeAdQueue != null && !mNativeAdQueue.isEmpty()) {
                BaseNativeAd baseNativeAd = mNativeAdQueue.peek();
                Log.d("isCacheReady", " screenIndex = " + indexInfoFlow);
                return indexInfoFlow >= baseNativeAd.adPosItem.adInterval;
            } else {
                return false;
            }
        }
    }
}
