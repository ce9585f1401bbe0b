package com.welvodor.breader.bookview.view.bookView.parser.source;

import com.welvodor.breader.bookview.view.bookView.parser.element.ChapterLayout;
import com.welvodor.breader.bookview.view.bookView.parser.element.LayoutBlock;
import com.welvodor.breader.commonlib.model.read.ChapterInfo;

/**
 * A cursor over a chapter's blocks, one block per offset unit, from 0 to the chapter's size - 1.
 */
public interface ComposeListener {
    /**
     * A new layout of the chapter on each call, with offset 0, or null when there is no such
     * chapter.
     */
    ChapterLayout getChapter(int chapterNum);

    /**
     * Moves the cursor to info's offset in info's chapter.
     */
    void seekTo(ChapterInfo info);

    /**
     * The block under the cursor, or null outside the chapter.
     */
    LayoutBlock getCurrentBlock();

    /**
     * The block before the cursor, without moving; null at the chapter start.
     */
    LayoutBlock getPreviousBlock();

    /**
     * The block after the cursor, without moving; null at the chapter end.
     */
    LayoutBlock getNextBlock();

    void moveToNext();

    void moveToPrevious();

    int getCurrentOffset();

    /**
     * The cursor offset at which a page ending at chapterOffset ends.
     */
    int findEndOffset(int chapterOffset, ChapterInfo info);
}
