/*
 * Receives the result of AdvertiserAdapter.fetchNativeAd: fetched ads as BaseNativeAd objects, or
 * a failure.
 */
package com.welvodor.breader.commonlib.advertisement.callback;

import com.welvodor.breader.commonlib.advertisement.model.BaseNativeAd;

/**
 * 信息流广告拉取回调；一次拉取可能多次回调onFetchSuccess
 */
public interface NativeAdCallback {
    void onFetchSuccess(BaseNativeAd ad);

    void onFetchFail();
}
