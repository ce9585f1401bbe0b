/*
 * Events of a splash ad that AdvertiserAdapter.attachSplashView places in its container.
 */
package com.welvodor.breader.commonlib.advertisement.callback;

/**
 * 开屏广告回调：onFailed为未能开始展示，onAdFinish为展示结束（含平台无广告）
 */
public interface SplashAdCallback {
    void onAdFinish();

    void onAdClick();

    void onAdExposure();

    void onFailed();
}
