/*
 * Events a banner ad reports after AdvertiserAdapter.attachBannerView.
 */
package com.welvodor.breader.commonlib.advertisement.callback;

/**
 * 横幅广告回调
 */
public interface BannerAdCallback {
    void onAdExposure();

    void onAdClick();

    void onAdClose();

    void onAdFail();
}
