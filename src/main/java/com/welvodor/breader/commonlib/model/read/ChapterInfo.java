package com.welvodor.breader.commonlib.model.read;

/**
 * A position in a book: the chapter and an offset in it, counted in the chapter's blocks
 * (characters). size is the chapter's length in blocks, so its last offset is size - 1.
 */
public class ChapterInfo {
    protected String bookId;
    protected String chapterId;
    protected int chapterNum;
    protected String chapterName = "";
    protected int chapterOffset;
    protected int size;

    public void setBookID(String bookId) {
        this.bookId = bookId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public int getChapterNum() {
        return chapterNum;
    }

    public void setChapterNum(int chapterNum) {
        this.chapterNum = chapterNum;
    }

    public String getChapterName() {
        return chapterName;
    }

    public int getChapterOffset() {
        return chapterOffset;
    }

    public void setChapterOffset(int chapterOffset) {
        this.chapterOffset = chapterOffset;
    }

    public int getSize() {
        return size;
    }

    /**
     * An independent copy; changing its offset leaves this one as it was.
     */
    public ChapterInfo cloneChapterinfo() {
        ChapterInfo info = new ChapterInfo();
        info.bookId = bookId;
        info.chapterId = chapterId;
        info.chapterNum = chapterNum;
        info.chapterName = chapterName;
        info.chapterOffset = chapterOffset;
        info.size = size;
        return info;
    }
}
