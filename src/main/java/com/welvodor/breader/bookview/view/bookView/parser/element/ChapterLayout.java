package com.welvodor.breader.bookview.view.bookView.parser.element;

import com.welvodor.breader.commonlib.model.read.ChapterInfo;

/**
 * A chapter as the chapter source lays it out: size blocks at offsets 0 to size - 1, starting at
 * offset 0.
 */
public class ChapterLayout extends ChapterInfo {

    public ChapterLayout(String bookId, int chapterNum, String chapterName, int size) {
        this.bookId = bookId;
        this.chapterId = String.valueOf(chapterNum);
        this.chapterNum = chapterNum;
        this.chapterName = chapterName;
        this.size = size;
    }

    public int getLength() {
        return size;
    }

    /**
     * The offset of the chapter's last block.
     */
    public int getEndOffset() {
        return size - 1;
    }
}
