package com.welvodor.breader.bookview.view.bookView.pageView;

import com.welvodor.breader.bookview.view.bookView.parser.element.TextPage;

/**
 * Supplies PageView with the pages around the reading position and hears what the view cannot
 * handle itself: the end of the book, bookmarks, full screen and a changed page size.
 */
public interface PageProvider {

    TextPage getCurrentPage();

    TextPage getNextPage();

    TextPage getPrevPage();

    /**
     * Called after a completed turn forward, before the new next page is fetched.
     */
    void toNextPage();

    void toPrevPage();

    boolean hasBookmark(TextPage page);

    /**
     * A touch ended with no page in that direction.
     */
    void onNoMorePage(boolean forward);

    void setFullScreen(boolean fullScreen);

    /**
     * The page size or background changed: compose the pages again.
     */
    void reload(boolean keepPosition);
}
