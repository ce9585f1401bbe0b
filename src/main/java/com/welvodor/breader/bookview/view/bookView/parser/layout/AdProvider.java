package com.welvodor.breader.bookview.view.bookView.parser.layout;

import com.welvodor.breader.commonlib.advertisement.model.BaseNativeAd;

/**
 * Tells the PageComposer which pages carry ads and hands it the ads.
 */
public interface AdProvider {
    /**
     * Whether the page with this index (pages since the last ad page) gets an inline ad, or with
     * chapterEnd, an ad after the chapter's last line.
     */
    boolean shouldShowAd(int chapterNum, boolean chapterEnd, int pageIndex);

    /**
     * The ad to place, or null when none is ready.
     */
    BaseNativeAd getAd(boolean chapterEnd);

    /**
     * Whether the chapter ends with the end bar and the invitation line.
     */
    boolean shouldShowChapterEnd(int chapterNum);
}
