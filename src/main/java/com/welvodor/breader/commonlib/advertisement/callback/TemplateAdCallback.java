/*
 * Events of a native template ad placed by AdvertiserAdapter.attachNativeTemplateAd.
 */
package com.welvodor.breader.commonlib.advertisement.callback;

/**
 * 原生模板广告回调
 */
public interface TemplateAdCallback {
    void onAdExposure();

    void onAdClick();

    void onAdClose();

    void onAdFail();
}
