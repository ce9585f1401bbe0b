package com.welvodor.breader.bookview.view.menuView;

/**
 * Actions of the reader menu. All calls come from clicks on the main thread.
 */
public interface MenuCallback {

    void onDetailClick();

    void onBackClick();

    void onBuyClick();

    void onCommentClick();

    void onRewardClick();

    void onShareClick();

    void onPreChapter();

    void onNextChapter();

    void onCatalogClick();

    /**
     * The new mode is already saved under "KeyFlipPageMode".
     */
    void onFlipModeChange(int mode);

    void onFeedbackClick();

    void onJumpBack(int chapterNum, int elementNum, int elementOffset);

    /**
     * percent runs from 0 to 100, e.g. 25.37.
     */
    void onJumpProgress(float percent);

    void onListenStart();

    void onListenSpeedChange(String speed);

    void onListenVoiceChange(String voice);

    /**
     * Returns true when playback is now paused.
     */
    boolean onPlayPauseClick();

    void onListenStop();

    void onSettingClick();

    /**
     * Returns false when the new layout could not be applied; the menu then keeps the old values.
     */
    boolean onFontLayoutChange(float fontSize, float lineSpace, int lineSpaceIndex);

    /**
     * Theme 0 is night, 1 to 5 are the day themes; isFirstTheme is theme == 1.
     */
    void onThemeChange(boolean isFirstTheme, int fontColor, int bgColor, int themeStyle, int theme);
}
