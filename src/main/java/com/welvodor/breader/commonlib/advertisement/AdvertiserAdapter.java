/*
 * Contract that each ad platform's adapter implements: after init succeeds, each remaining method
 * serves one ad format for the position described by an AdConfigModel.AdPosItem and reports the
 * outcome through that format's own callback interface. Formats drawn on screen take the host
 * Activity and a container, while native ads are only fetched as data.
 */
package com.welvodor.breader.commonlib.advertisement;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.welvodor.breader.commonlib.advertisement.callback.BannerAdCallback;
import com.welvodor.breader.commonlib.advertisement.callback.NativeAdCallback;
import com.welvodor.breader.commonlib.advertisement.callback.RewardVideoCallback;
import com.welvodor.breader.commonlib.advertisement.callback.SplashAdCallback;
import com.welvodor.breader.commonlib.advertisement.callback.TemplateAdCallback;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigModel;

/**
 * 广告商适配器：每个广告平台一个实现，由AdManager通过AdvertiserRegistry反射创建（需公开无参构造）
 */
public interface AdvertiserAdapter {

    /**
     * 初始化，返回false时AdManager不登记该适配器
     */
    boolean init(Context context, String appId);

    void attachSplashView(Activity activity, AdConfigModel.AdPosItem adPosItem, ViewGroup container,
                          String fullScreenImgUrl, SplashAdCallback callback);

    /**
     * Native ads come back as BaseNativeAd objects through the callback instead of being put in a
     * view, so only a Context is needed.
     */
    void fetchNativeAd(Context context, AdConfigModel.AdPosItem adPosItem, NativeAdCallback callback);

    void attachNativeTemplateAd(Activity activity, AdConfigModel.AdPosItem adPosItem, ViewGroup container,
                                TemplateAdCallback callback);

    void attachBannerView(Activity activity, AdConfigModel.AdPosItem adPosItem, ViewGroup container,
                          BannerAdCallback callback);

    /**
     * Reward video takes a chapter id instead of a container.
     */
    void attachRewardVideoView(Activity activity, AdConfigModel.AdPosItem adPosItem, int chapterId,
                               RewardVideoCallback callback);

    /**
     * Hook called when the app exits.
     */
    void onAppExit();
}
