/*
 * Shows the splash ad in a bare FrameLayout and closes itself when the ad ends or fails. The
 * position item is read once and reused by the exposure and click callbacks to record stats
 * against the same item.
 */
package com.welvodor.breader.commonlib.advertisement.splash;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.welvodor.breader.commonlib.advertisement.AdManager;
import com.welvodor.breader.commonlib.advertisement.AdStatsCollector;
import com.welvodor.breader.commonlib.advertisement.callback.SplashAdCallback;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigManager;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigModel;

/**
 * 开屏广告页：展示上次配置保存的开屏广告，展示结束或失败即关闭
 */
public class SplashADActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        setContentView(container);

        // Declared final so the anonymous callback can capture it; the same instance is counted
        // for both shows and clicks.
        final AdConfigModel.AdPosItem adPosItem = AdConfigManager.getSplashAdInfo();
        AdManager.getInstance().showSplashAd(this, adPosItem, container, null, new SplashAdCallback() {
            @Override
            public void onAdFinish() {
                // Ending the activity on both finish and failure keeps the user from being left on
                // an empty container.
                finish();
            }

            @Override
            public void onAdClick() {
                AdStatsCollector.getInstance().addClickItem(adPosItem);
            }

            @Override
            public void onAdExposure() {
                AdStatsCollector.getInstance().addShowItem(adPosItem);
            }

            @Override
            public void onFailed() {
                finish();
            }
        });
    }
}
