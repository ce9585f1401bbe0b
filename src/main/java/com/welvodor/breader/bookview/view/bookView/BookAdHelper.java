package com.welvodor.breader.bookview.view.bookView;

import android.view.View;

import com.welvodor.breader.bookview.view.bookView.parser.layout.AdProvider;
import com.welvodor.breader.commonlib.advertisement.AdCacheManager;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigManager;
import com.welvodor.breader.commonlib.advertisement.model.BaseNativeAd;

import java.lang.ref.WeakReference;

/**
 * The reader's ads: pages take feed ads inline and template ads at a chapter's end, both from the
 * AdCacheManager queues, and only while ads are on. The ad overlay is dimmed in night mode.
 */
public class BookAdHelper implements AdProvider {

    private static WeakReference<View> adContainer = new WeakReference<>(null);
    private static boolean adNightMode;

    public BookAdHelper(View adOverlay) {
        adContainer = new WeakReference<>(adOverlay);
        setAdNightMode(adNightMode);
    }

    public static void setAdNightMode(boolean night) {
        adNightMode = night;
        View container = adContainer.get();
        if (container != null) {
            container.setAlpha(night ? 0.5f : 1f);
        }
    }

    @Override
    public boolean shouldShowAd(int chapterNum, boolean chapterEnd, int pageIndex) {
        return AdConfigManager.isGlobalAdAvailable() && AdCacheManager.getInstance().isAdReady(chapterEnd, pageIndex);
    }

    @Override
    public BaseNativeAd getAd(boolean chapterEnd) {
        return AdConfigManager.isGlobalAdAvailable() ? AdCacheManager.getInstance().pollAd(chapterEnd) : null;
    }

    @Override
    public boolean shouldShowChapterEnd(int chapterNum) {
        return AdConfigManager.isGlobalAdAvailable();
    }
}
