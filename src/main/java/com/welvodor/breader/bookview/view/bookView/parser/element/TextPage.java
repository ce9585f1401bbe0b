package com.welvodor.breader.bookview.view.bookView.parser.element;

import android.view.MotionEvent;
import android.view.ViewGroup;

import com.welvodor.breader.bookview.view.bookView.listener.TapListener;
import com.welvodor.breader.commonlib.advertisement.model.BaseNativeAd;
import com.welvodor.breader.commonlib.model.read.ChapterInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One composed page: its lines, where it starts (chapterInfo) and how many blocks it holds.
 * pageIndex counts the pages since the last ad page.
 */
public class TextPage {
    private final int pageIndex;
    private final List<LayoutLine> lines = new ArrayList<>();
    private ChapterInfo chapterInfo;
    private int charCount;
    private boolean adPage;
    private BaseNativeAd singlePageAd;

    public TextPage(String bookId, String bookSource, int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public boolean isAdPage() {
        return adPage;
    }

    public void setAdPage(boolean adPage) {
        this.adPage = adPage;
    }

    public BaseNativeAd getSinglePageAd() {
        return singlePageAd;
    }

    public void setSinglePageAd(BaseNativeAd singlePageAd) {
        this.singlePageAd = singlePageAd;
    }

    public ChapterInfo getChapterInfo() {
        return chapterInfo;
    }

    public void setChapterInfo(ChapterInfo chapterInfo) {
        this.chapterInfo = chapterInfo;
    }

    /**
     * The chapter the page belongs to, for its title.
     */
    public ChapterInfo getChapter() {
        return chapterInfo;
    }

    public int getCharCount() {
        return charCount;
    }

    public void setCharCount(int charCount) {
        this.charCount = charCount;
    }

    public void addLine(LayoutLine line) {
        lines.add(line);
    }

    public int getLineCount() {
        return lines.size();
    }

    public LayoutLine getLine(int index) {
        return lines.get(index);
    }

    /**
     * Drops the lines. The blocks stay as they are: they belong to the chapter source, which
     * hands them out again.
     */
    public void recycle() {
        lines.clear();
        singlePageAd = null;
    }

    /**
     * How far into the chapter the page's end is, e.g. "37.5%".
     */
    public String getPageInfo() {
        if (chapterInfo == null || chapterInfo.getSize() <= 0) {
            return "";
        }
        float percent = Math.min(100f, (chapterInfo.getChapterOffset() + charCount) * 100f / chapterInfo.getSize());
        return String.format(Locale.US, "%.1f%%", percent);
    }

    /**
     * Hit-tests the event's point against the page's ad, chapter-end bar and invitation. A hit
     * returns true; on ACTION_UP the ad takes the click itself, and a tap on the end bar or the
     * invitation goes to the listener.
     */
    public boolean dispatchTouch(MotionEvent event, ViewGroup adContainer, TapListener tapListener) {
        boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
        for (LayoutLine line : lines) {
            for (LayoutBlock block : line.getElements()) {
                if (block instanceof CharElement || !block.contains(event.getX(), event.getY())) {
                    continue;
                }
                if (up) {
                    if (block instanceof AdElement) {
                        ((AdElement) block).click(adContainer);
                    } else if (tapListener != null) {
                        tapListener.onTap(block);
                    }
                }
                return true;
            }
        }
        return false;
    }
}
