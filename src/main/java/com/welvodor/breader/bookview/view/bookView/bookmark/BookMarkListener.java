package com.welvodor.breader.bookview.view.bookView.bookmark;

/**
 * Result of a pull on BookMarkView.
 */
public interface BookMarkListener {

    void onAddBookmark();

    void onDeleteBookmark();

    /**
     * Called after every pull, also when it was cancelled.
     */
    void onHideFinished();
}
