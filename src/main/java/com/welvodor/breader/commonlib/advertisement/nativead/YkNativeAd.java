package com.welvodor.breader.commonlib.advertisement.nativead;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.welvodor.breader.commonlib.advertisement.AdStatsCollector;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigModel;
import com.welvodor.breader.commonlib.advertisement.model.BaseNativeAd;
import com.welvodor.breader.commonlib.advertisement.model.YKAdBean;

/**
 * YK广告（adApiType 4）；标题、描述、链接与图片由AdCacheManager从YKAdBean填入，bean可为null
 */
public class YkNativeAd extends BaseNativeAd {

    public YkNativeAd(YKAdBean ykAdBean, AdConfigModel.AdPosItem adPosItem) {
        super(adPosItem);
    }

    @Override
    public void onNativeAdExposure(View nativeAdLayout) {
        exposureStatistics(adPosItem.adPosLocal);
    }

    /**
     * 点击后用系统浏览器打开广告链接
     */
    @Override
    public void onNativeAdClick(View nativeAdLayout) {
        clickStatistics(adPosItem.adPosLocal);
        AdStatsCollector.getInstance().addClickItem(adPosItem);
        if (TextUtils.isEmpty(mLinkUrl)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mLinkUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            nativeAdLayout.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isAdAvailable(Context context) {
        return mBitmap != null;
    }

    @Override
    public Bitmap getAdvertiserLogo() {
        return null;
    }
}
