package com.welvodor.breader.commonlib.model.read;

/**
 * The reading position and book facts the reader menu shows: chapter, element (page start offset)
 * and offset in it, the number of chapters, and whether the book is free.
 */
public class BookInfo {
    private final int chapterNum;
    private final int elementNum;
    private final int elementOffset;
    private final int chapterTotalNum;
    private final boolean free;

    public BookInfo(int chapterNum, int elementNum, int elementOffset, int chapterTotalNum, boolean free) {
        this.chapterNum = chapterNum;
        this.elementNum = elementNum;
        this.elementOffset = elementOffset;
        this.chapterTotalNum = chapterTotalNum;
        this.free = free;
    }

    public int getChapterNum() {
        return chapterNum;
    }

    public int getElementNum() {
        return elementNum;
    }

    public int getElementOffset() {
        return elementOffset;
    }

    public int getChapterTotalNum() {
        return chapterTotalNum;
    }

    public boolean isFree() {
        return free;
    }
}
