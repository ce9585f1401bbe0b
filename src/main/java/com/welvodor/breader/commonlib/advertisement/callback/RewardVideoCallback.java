/*
 * Events of a reward video from AdvertiserAdapter.attachRewardVideoView;
 * RewardVideoCallbackWrapper forwards each.
 */
package com.welvodor.breader.commonlib.advertisement.callback;

/**
 * 激励视频回调
 */
public interface RewardVideoCallback {
    void onAdLoaded();

    void onAdExposure();

    void onAdClick();

    void onVideoComplete();

    void onAdClose();

    void onAdFail();
}
