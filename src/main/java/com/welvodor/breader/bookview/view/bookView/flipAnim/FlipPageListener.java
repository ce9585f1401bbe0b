package com.welvodor.breader.bookview.view.bookView.flipAnim;

/**
 * Events of a page turn. They arrive on the main thread.
 */
public interface FlipPageListener {

    /**
     * The turn moved: a new frame is due.
     */
    void onRedraw();

    /**
     * isFlipped false means the turn was cancelled and the pages stay as they were.
     */
    void onFlipComplete(boolean isFlipped, boolean pageGoNext);

    void onFlipEnd();

    void onFullScreenChange(boolean isFullScreen);
}
