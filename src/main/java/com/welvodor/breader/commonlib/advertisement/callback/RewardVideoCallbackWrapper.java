package com.welvodor.breader.commonlib.advertisement.callback;

/**
 * Forwards every event to the wrapped callback, which may be null.
 */
public class RewardVideoCallbackWrapper implements RewardVideoCallback {
    private final RewardVideoCallback callback;

    /**
     * isCsj tells whether the ad comes from advertiser 4; no event differs for it here.
     */
    public RewardVideoCallbackWrapper(RewardVideoCallback callback, boolean isCsj) {
        this.callback = callback;
    }

    @Override
    public void onAdLoaded() {
        if (callback != null) {
            callback.onAdLoaded();
        }
    }

    @Override
    public void onAdExposure() {
        if (callback != null) {
            callback.onAdExposure();
        }
    }

    @Override
    public void onAdClick() {
        if (callback != null) {
            callback.onAdClick();
        }
    }

    @Override
    public void onVideoComplete() {
        if (callback != null) {
            callback.onVideoComplete();
        }
    }

    @Override
    public void onAdClose() {
        if (callback != null) {
            callback.onAdClose();
        }
    }

    @Override
    public void onAdFail() {
        if (callback != null) {
            callback.onAdFail();
        }
    }
}
