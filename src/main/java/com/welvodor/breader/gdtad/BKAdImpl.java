/*
 * Adapts the ad SDK to the app's AdvertiserAdapter interface. Each ad form (splash, native data,
 * native template, banner and reward video) becomes an SDK request, and the SDK's listener events
 * are relayed to the app's own callback types. init stores the app id that every later request
 * passes to the SDK, so it has to run before any attach or fetch call. Each attach or fetch method
 * builds its SDK object, wires an anonymous listener and starts loading, and results arrive later
 * on that listener, where a null callback is tolerated everywhere. Reward videos share one lock
 * flag and one ad field, so only one can be in flight at a time.
 */
package com.welvodor.breader.gdtad;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.view.ViewGroup;

import com.welvodor.breader.commonlib.advertisement.callback.BannerAdCallback;
import com.welvodor.breader.commonlib.advertisement.callback.NativeAdCallback;
import com.welvodor.breader.commonlib.advertisement.callback.RewardVideoCallback;
import com.welvodor.breader.commonlib.advertisement.callback.SplashAdCallback;
import com.welvodor.breader.commonlib.advertisement.callback.TemplateAdCallback;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigModel;
import com.welvodor.breader.commonlib.advertisement.AdvertiserAdapter;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.util.List;

/**
 * Marked with the support Keep annotation so code shrinking leaves the class in place.
 */
@Keep
public class BKAdImpl implements AdvertiserAdapter {
    /**
     * Set when a reward video request starts and cleared on video completion, close or error;
     * while it is set, attachRewardVideoView returns at once.
     */
    private boolean mRewardVideoLock;
    /**
     * Null until init runs, and passed to every SDK ad object this class creates.
     */
    private String mAppId;

    @Override
    public boolean init(Context context, String appId) {
        // Only records the app id without contacting the SDK, so the result is true for every
        // input.
        mAppId = appId;
        return true;
    }

    @Override
    public void attachSplashView(final Activity activity, AdConfigModel.AdPosItem adPosItem, final ViewGroup adWrapView, final String fullScreenImgUrl, final SplashAdCallback callback) {
        // No reference to the splash object is kept, so everything after construction is driven by
        // this listener.
        new SplashAD(activity, adWrapView, mAppId, adPosItem.adCodeId, new SplashADListener() {
            @Override
            public void onADDismissed() {
                if (callback != null) {
                    callback.onAdFinish();
                }
            }

            // A missing ad also ends in onAdFinish, so the caller moves on the same way whether or
            // not a splash was shown.
            @Override
            public void onNoAD(AdError adError) {
                if (callback != null) {
                    callback.onAdFinish();
                }
            }

            @Override
            public void onADPresent() {

            }

            @Override
            public void onADClicked() {
                if (callback != null) {
                    callback.onAdClick();
                }
            }

            @Override
            public void onADTick(long l) {

            }

            @Override
            public void onADExposure() {
                if (callback != null) {
                    callback.onAdExposure();
                }
            }
        }, 5000);
    }

    @Override
    public void fetchNativeAd(Context context, final AdConfigModel.AdPosItem adPosItem, final NativeAdCallback callback) {
        // Each loaded item becomes its own GdtNativeAd, so one request can call onFetchSuccess
        // several times, once per non-null ad in the list.
        NativeUnifiedAD nativeUnifiedAD = new NativeUnifiedAD(context, mAppId, adPosItem.adCodeId, new NativeADUnifiedListener() {
            @Override
            public void onADLoaded(List<NativeUnifiedADData> list) {
                // A non-empty list whose entries are all null reports neither success nor failure.
                if (list != null && !list.isEmpty()) {
                    for (NativeUnifiedADData ad : list) {
                        if (ad != null) {
                            if (callback != null) {
                                callback.onFetchSuccess(new GdtNativeAd(ad, adPosItem));
                            }
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFetchFail();
                    }
                }
            }

            @Override
            public void onNoAD(AdError adError) {
                if (callback != null) {
                    callback.onFetchFail();
                }
            }
        });

        // Asks for at least one ad: an adCount of 0 or -2 becomes 1, while 3 stays 3.
        nativeUnifiedAD.loadData(Math.max(1, adPosItem.adCount));
    }

    @Override
    public void attachNativeTemplateAd(Activity activity, AdConfigModel.AdPosItem adPosItem, final ViewGroup adWrapView, final TemplateAdCallback callback) {
        ADSize adSize = new ADSize(-1, -2);
        NativeExpressAD nativeAd = new NativeExpressAD(activity, adSize, mAppId, adPosItem.adCodeId, new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onADLoaded(List<NativeExpressADView> list) {
                if (list == null || list.isEmpty()) {
                    if (callback != null) {
                        callback.onAdFail();
                    }
                } else {
                    // Only the first view is shown, and removeAllViews makes a repeated call
                    // replace the earlier template instead of stacking a second one.
                    NativeExpressADView v = list.get(0);
                    adWrapView.removeAllViews();
                    adWrapView.addView(v);
                    // The render outcome comes back on onRenderSuccess or onRenderFail, and only a
                    // failure is passed on to the callback.
                    v.render();
                }

            }

            @Override
            public void onRenderFail(NativeExpressADView nativeExpressADView) {
                if (callback != null) {
                    callback.onAdFail();
                }
            }

            @Override
            public void onRenderSuccess(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADExposure(NativeExpressADView nativeExpressADView) {
                if (callback != null) {
                    callback.onAdExposure();
                }
            }

            @Override
            public void onADClicked(NativeExpressADView nativeExpressADView) {
                if (callback != null) {
                    callback.onAdClick();
                }
            }

            @Override
            public void onADClosed(NativeExpressADView nativeExpressADView) {
                if (callback != null) {
                    callback.onAdClose();
                }
            }

            @Override
            public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onNoAD(AdError adError) {
                if (callback != null) {
                    callback.onAdFail();
                }
            }

            @Override
            public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

            }
        });
        nativeAd.setVideoOption(new VideoOption.Builder().setAutoPlayPolicy(0).setAutoPlayMuted(true).build());
        // Requests a single template view, matching the single view used in onADLoaded.
        nativeAd.loadAD(1);
    }

    @Override
    public void attachBannerView(final Activity activity, AdConfigModel.AdPosItem adPosItem, ViewGroup adWrapView, final BannerAdCallback callback) {
        com.qq.e.ads.banner.ADSize gdtAdSize = com.qq.e.ads.banner.ADSize.BANNER;
        // The banner is added to adWrapView before loadAD is called, and the wrapper's existing
        // children are left in place.
        final BannerView banner = new BannerView(activity, gdtAdSize, mAppId, adPosItem.adCodeId);
        banner.setRefresh(30);
        banner.setADListener(new AbstractBannerADListener() {
            @Override
            public void onADReceiv() {

            }

            @Override
            public void onNoAD(AdError adError) {
                if (callback != null) {
                    callback.onAdFail();
                }
            }

            @Override
            public void onADExposure() {
                if (callback != null) {
                    callback.onAdExposure();
                }
            }

            @Override
            public void onADClosed() {
                if (callback != null) {
                    callback.onAdClose();
                }
            }

            @Override
            public void onADClicked() {
                if (callback != null) {
                    callback.onAdClick();
                }
            }

            @Override
            public void onADLeftApplication() {

            }

            @Override
            public void onADOpenOverlay() {

            }

            @Override
            public void onADCloseOverlay() {

            }
        });
        adWrapView.addView(banner);
        banner.loadAD();
    }

    /**
     * Holds the latest reward ad so that the listener can read it when onADLoad fires and show it.
     */
    private RewardVideoAD mRewardVideoAD;

    @Override
    public void attachRewardVideoView(final Activity activity, AdConfigModel.AdPosItem adPosItem, int chapterId, final RewardVideoCallback callback) {
        // While an earlier reward video is still open, the new request is dropped without any
        // callback.
        if (mRewardVideoLock) {
            return;
        }
        mRewardVideoLock = true;
        // The field is assigned before loadAD runs, so when onADLoad fires it refers to this
        // request's ad.
        mRewardVideoAD = new RewardVideoAD(activity, mAppId, adPosItem.adCodeId, new RewardVideoADListener() {
            @Override
            public void onADLoad() {
                // The caller gets onAdLoaded first, and then the video is shown straight away with
                // no separate show step.
                if (callback != null) {
                    callback.onAdLoaded();
                }
                if (mRewardVideoAD != null) {
                    mRewardVideoAD.showAD();
                }
            }

            @Override
            public void onVideoCached() {

            }

            @Override
            public void onADShow() {

            }

            @Override
            public void onADExpose() {
                if (callback != null) {
                    callback.onAdExposure();
                }
            }

            @Override
            public void onReward() {

            }

            @Override
            public void onADClick() {
                if (callback != null) {
                    callback.onAdClick();
                }
            }

            @Override
            public void onVideoComplete() {
                if (callback != null) {
                    callback.onVideoComplete();
                }
                // Completion already releases the lock, so a new request can start as soon as the
                // video ends, before the ad is closed.
                mRewardVideoLock = false;
            }

            @Override
            public void onADClose() {
                if (callback != null) {
                    callback.onAdClose();
                }
                mRewardVideoLock = false;
            }

            @Override
            public void onError(AdError adError) {
                if (callback != null) {
                    callback.onAdFail();
                }
                // Releasing the lock on error lets a later call retry after a failed load.
                mRewardVideoLock = false;
            }
        });
        mRewardVideoAD.loadAD();
    }

    @Override
    public void onAppExit() {

    }
}
