/*
 * Splits book chapters into TextPage objects and keeps a window made of the page shown and its two
 * neighbours. composeChapter builds the page at the stored chapter position and then both
 * neighbours. turnToNextPage and turnToPrevPage slide the window by one and build only the new
 * outer page. Forward pages come from buildPage, which lays lines downward from a start offset.
 * Backward pages come from buildPageEndingAt, which finds a paragraph start before a target and
 * keeps the bottom lines that fit. Both move the ComposeListener's shared block cursor, measure
 * with the BookPageView's paint and metrics, and ask the AdProvider where ads and chapter-end
 * content go.
 */
package com.welvodor.breader.bookview.view.bookView.parser.layout;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.text.TextUtils;

import com.colossus.common.CommonLib;
import com.colossus.common.utils.DeviceUtils;
import com.welvodor.breader.bookview.R;
import com.welvodor.breader.bookview.theme.ThemeUtils;
import com.welvodor.breader.bookview.view.bookView.pageView.BookPageView;
import com.welvodor.breader.bookview.view.bookView.parser.element.AdElement;
import com.welvodor.breader.bookview.view.bookView.parser.element.ChapterEndImage;
import com.welvodor.breader.bookview.view.bookView.parser.element.ChapterLayout;
import com.welvodor.breader.bookview.view.bookView.parser.element.CharElement;
import com.welvodor.breader.bookview.view.bookView.parser.element.InvitationElement;
import com.welvodor.breader.bookview.view.bookView.parser.element.LayoutBlock;
import com.welvodor.breader.bookview.view.bookView.parser.element.LayoutLine;
import com.welvodor.breader.bookview.view.bookView.parser.element.TextPage;
import com.welvodor.breader.bookview.view.bookView.parser.exception.ComposeException;
import com.welvodor.breader.bookview.view.bookView.parser.source.ComposeListener;
import com.welvodor.breader.commonlib.advertisement.model.BaseNativeAd;
import com.colossus.common.utils.PreferenceUtils;
import com.welvodor.breader.commonlib.model.read.ChapterInfo;
import com.welvodor.breader.commonlib.tracking.PageTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method that reads or replaces the page window is synchronized on this instance. The
 * private builders are reached only from inside those locked methods, so a page getter never runs
 * during a compose or a turn.
 */
public class PageComposer {

    /**
     * Together with bookSource, identifies the book on every TextPage built here, and is written
     * into each page's ChapterInfo as its book ID.
     */
    private String bookId;
    /**
     * The page on screen; its ChapterInfo offset is its first char, and prevPage and nextPage are
     * derived from that offset.
     */
    private TextPage currentPage;
    /**
     * Prebuilt page before currentPage; null when the listener has no earlier chapter or when
     * building it threw.
     */
    private TextPage prevPage;
    /**
     * Prebuilt page after currentPage; null when the listener has no later chapter or when
     * building it threw.
     */
    private TextPage nextPage;

    /**
     * Height of the last text line built by buildPage, kept across calls and passed to the inline
     * ad's insert-position calculation for the next forward page.
     */
    private float lastLineHeight;
    private String bookSource = "";
    /**
     * Position to compose next: filled through setChapter or its parts before composeChapter, then
     * replaced by a clone of the current page's info after each compose or turn, so it reads as
     * the first char of the visible page.
     */
    private ChapterInfo chapterInfo = null;
    /**
     * Chars that must not begin a line: when one overflows, it is squeezed onto the end of the
     * current line, or, if the char after it is also in this set, the char before it is pushed
     * down with it.
     */
    private char[] closingPunctuation = {'、', '，', '。', '.', '；', ';', '：', ':', '？', '?', '！', '!', '）', ')', '”', '"', '-', '】', ']', '}', '’'};
    /**
     * Chars that must not end a line: when the char after one of these overflows, the mark is
     * carried down with it. The straight double quote is in both arrays, and the closing check
     * runs first.
     */
    private char[] openingPunctuation = {'(' ,'（', '“', '"', '【', '[', '{', '‘'};
    /**
     * Decides which pages get inline or chapter-end ads and whether the chapter-end bar shows;
     * when it is null, buildPage and buildPageEndingAt lay out text with no ad, bar or invitation.
     */
    private AdProvider adProvider;
    /**
     * The page whose chapter-end bar and invitation did not fit below its last text line. The
     * buildNextPage of that page reads and clears it.
     */
    private TextPage deferNextPage;

    /**
     * Full-width blank that sizes the two-char paragraph indent and is dropped like a space at the
     * start of a line.
     */
    private char ideographicSpace = 0x3000;
    private char spaceChar = 0x20;
    /**
     * Ends a line in buildTextLine, marks a paragraph start so the following line is indented, and
     * stops the backward scan in buildPageEndingAt.
     */
    private char newlineChar = '\n';
    private char tabChar = '\t';
    private char carriageReturnChar = '\r';
    /**
     * Added at a line's start or end when a Latin word is split across two lines.
     */
    private char hyphenChar = '-';

    /**
     * Source of chapter layouts and owner of the block cursor that every builder moves; each
     * layout pass calls seekTo first, so no build depends on where an earlier one left the cursor.
     */
    private ComposeListener parserListener;


    /**
     * Supplies content geometry, line metrics, the look-back length and the text paint; every
     * builder reads it, so it must be set before any page is built.
     */
    private BookPageView pageView;

    /**
     * Starts with an empty ChapterInfo, so setChapter or its parts must run before composeChapter
     * reads a chapter number and offset.
     */
    public PageComposer(AdProvider adProvider) {
        chapterInfo = new ChapterInfo();
        this.adProvider = adProvider;
    }

    public void setBookInfo(String bookId, String bookSource) {
        this.bookId = bookId;
        this.bookSource = bookSource;
    }

    /**
     * Fills the ChapterInfo that composeChapter consumes; the offset is later clamped and checked
     * against the chapter's range.
     */
    public void setChapter(String chapterId, int chapterNum, int chapterOffset) {
        setChapterId(chapterId);
        setChapterNum(chapterNum);
        setChapterOffset(chapterOffset);
    }

    /**
     * Replaces the object instead of clearing it, so a reference obtained earlier from
     * getChapterInfo keeps its old values.
     */
    public void resetChapterInfo() {
        chapterInfo = new ChapterInfo();
    }

    /**
     * Returns the live object, not a copy; the setters below write into it, and a compose or turn
     * replaces it.
     */
    public ChapterInfo getChapterInfo() {
        return chapterInfo;
    }

    public void setChapterId(String chapterId) {
        chapterInfo.setChapterId(chapterId);
    }

    public void setChapterNum(int chapterNum) {
        chapterInfo.setChapterNum(chapterNum);
    }

    public void setChapterOffset(int chapterOffset) {
        chapterInfo.setChapterOffset(chapterOffset);
    }

    public void setParserListener(ComposeListener parserListener) {
        this.parserListener = parserListener;
    }

    public void setPageView(BookPageView bookPageView) {
        this.pageView = bookPageView;
    }

    /**
     * Shares the lock with composing and turning, so another thread gets the page from before or
     * after a turn, never a half-shifted window.
     */
    public synchronized TextPage getCurrentPage() {
        return currentPage;
    }

    public synchronized TextPage getPrevPage() {
        return prevPage;
    }

    public synchronized TextPage getNextPage() {
        return nextPage;
    }

    /**
     * Rebuilds the whole window from chapterInfo: with toEnd the current page ends at the
     * chapter's last char, otherwise it starts at the stored offset. Failures in the current page
     * are rethrown, with non-ComposeException ones reported first; a failure while building a
     * neighbour only leaves that neighbour null.
     */
    public synchronized void composeChapter(boolean toEnd) throws Exception {
        try {
            // A null layout becomes a ComposeException, which the catch below rethrows without
            // tracking.
            ChapterLayout layout = parserListener.getChapter(chapterInfo.getChapterNum());
            if (layout == null) {
                throw new ComposeException("get chapterInfo null");
            }
            // Clamps an offset past the end to the last char: for a chapter of 500 chars a stored
            // offset of 620 becomes 499.
            if (chapterInfo.getChapterOffset() > layout.getSize() - 1) {
                chapterInfo.setChapterOffset(layout.getSize() - 1);
            }
            // After clamping, the offset must still lie between the layout's own start and that
            // start plus its length, or composing stops.
            if (chapterInfo.getChapterOffset() < layout.getChapterOffset()
                    || chapterInfo.getChapterOffset() > layout.getChapterOffset() + layout.getLength()) {
                throw new ComposeException("chapter offset is illegal");
            }

            // The layout returned by the listener is reused as the parameter object, so its own
            // chapter offset is overwritten here.
            if (toEnd) {
                layout.setChapterOffset(layout.getSize() - 1);
                if (currentPage != null) {
                    currentPage.recycle();
                }
                // The new page takes the old current page's index, or 0 on the first compose.
                currentPage = buildPageEndingAt(layout, currentPage == null ? 0 : currentPage.getPageIndex());
            } else {
                layout.setChapterOffset(chapterInfo.getChapterOffset());
                if (currentPage != null) {
                    currentPage.recycle();
                }
                currentPage = buildPage(layout, currentPage == null ? 0 : currentPage.getPageIndex());
            }
            // From here chapterInfo holds the first char of the page actually built; for toEnd
            // this is worked out backwards from the chapter end.
            chapterInfo = currentPage.getChapterInfo().cloneChapterinfo();

            // Neighbour failures are caught here so the current page survives; the neighbour stays
            // null after its old page is recycled.
            try {
                if (prevPage != null) {
                    prevPage.recycle();
                }
                prevPage = null;
                prevPage = buildPrevPage(currentPage);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (nextPage != null) {
                    nextPage.recycle();
                }
                nextPage = null;
                nextPage = buildNextPage(currentPage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // ComposeException, thrown for a missing chapter, an illegal offset or a null block,
            // is rethrown without tracking; any other exception is tracked first.
            if (!(e instanceof ComposeException)) {
                PageTracker.onEvent(CommonLib.appContext, "ERR_BOOKVIEW_PARSER_COMPOSE_ERROR", "err_msg", " 40006 ::: compose exception" + e.getMessage());
            }
            throw e;
        }
    }

    /**
     * Slides the window back by one: the old next page is recycled, current becomes next, previous
     * becomes current, and only a new previous page is built. chapterInfo follows the new current
     * page. Any exception is reported and gives false instead of propagating.
     */
    public synchronized boolean turnToPrevPage() {
        try {
            if (nextPage != null) {
                nextPage.recycle();
            }
            nextPage = currentPage;
            currentPage = prevPage;

            prevPage = null;
            chapterInfo = currentPage.getChapterInfo().cloneChapterinfo();
            // buildPrevPage reads currentPage for the page index, so the shift above must happen
            // first.
            prevPage = buildPrevPage(currentPage);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            PageTracker.onEvent(CommonLib.appContext, "ERR_BOOKVIEW_PARSER_COMPOSE_ERROR", "err_msg", " 40007 ::: " + e.getMessage());
            return false;
        }
    }

    /**
     * Mirror of turnToPrevPage toward the end of the book; the new next page may be a chapter-end
     * page when the page now current deferred its end bar.
     */
    public synchronized boolean turnToNextPage() {
        try {
            if (prevPage != null) {
                prevPage.recycle();
            }
            prevPage = currentPage;
            currentPage = nextPage;

            nextPage = null;
            chapterInfo = currentPage.getChapterInfo().cloneChapterinfo();
            // Passing the new current page lets buildNextPage compare it with deferNextPage.
            nextPage = buildNextPage(currentPage);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            PageTracker.onEvent(CommonLib.appContext, "ERR_BOOKVIEW_PARSER_COMPOSE_ERROR", "err_msg", " 40008 ::: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the page that ends just before fromPage's first char, or null when the listener has
     * no previous chapter. Worked example: a page starting at offset 1200 gives a page ending at
     * 1199; a page starting at 0 in chapter 5 gives the page ending at chapter 4's last char.
     */
    private TextPage buildPrevPage(TextPage fromPage) throws Exception {
        ChapterInfo currentPageChapterInfo = fromPage.getChapterInfo().cloneChapterinfo();
        // Page numbers count up from the current page and restart at 0 when the current page is an
        // ad page; the index comes from currentPage, not fromPage.
        int pageIndex = 0;
        if (currentPage != null && !currentPage.isAdPage()) {
            pageIndex = currentPage.getPageIndex() + 1;
        }
        TextPage page = null;
        // Offset 0 means fromPage begins its chapter, so the previous page comes from the end of
        // the chapter before.
        if (currentPageChapterInfo.getChapterOffset() == 0) {
            ChapterInfo preChapterInfo = parserListener.getChapter(currentPageChapterInfo.getChapterNum() - 1);
            if (preChapterInfo != null) {
                // The previous chapter's layout is used as the parameter object, with its offset
                // set to its last char.
                preChapterInfo.setChapterOffset(preChapterInfo.getSize() - 1);
                page = buildPageEndingAt(preChapterInfo, pageIndex);
            }
        } else {
            currentPageChapterInfo.setChapterOffset(currentPageChapterInfo.getChapterOffset() - 1);
            page = buildPageEndingAt(currentPageChapterInfo, pageIndex);
        }
        return page;
    }

    /**
     * Returns the page after fromPage in one of three ways: a deferred chapter-end page, the first
     * page of the next chapter, or the next run of text in the same chapter. Worked example: a
     * page starting at 1200 with 340 chars in a 5000-char chapter gives a next page starting at
     * 1540; had it started at 4700, 4700 + 340 reaches 5000 and the next chapter loads from offset
     * 0.
     */
    private TextPage buildNextPage(TextPage fromPage) throws Exception {
        ChapterInfo currentChapterInfo = fromPage.getChapterInfo().cloneChapterinfo();
        int pageIndex = 0;
        if (currentPage != null && !currentPage.isAdPage()) {
            pageIndex = currentPage.getPageIndex() + 1;
        }
        TextPage page = null;
        // Set by buildPage when fromPage's chapter-end bar did not fit. This page then holds only
        // the end content, and the flag is cleared.
        if (deferNextPage == fromPage) {
            currentChapterInfo.setChapterOffset(currentChapterInfo.getSize() - 1);
            page = buildChapterEndPage(currentChapterInfo);
            deferNextPage = null;
        } else if (currentChapterInfo.getChapterOffset() + fromPage.getCharCount() >= currentChapterInfo.getSize()) {
            ChapterInfo nextChapterInfo = parserListener.getChapter(currentChapterInfo.getChapterNum() + 1);
            if (nextChapterInfo != null) {
                nextChapterInfo.setChapterOffset(0);
                page = buildPage(nextChapterInfo, pageIndex);
            }
        } else {
            currentChapterInfo.setChapterOffset(currentChapterInfo.getChapterOffset() + fromPage.getCharCount());
            page = buildPage(currentChapterInfo, pageIndex);
        }
        return page;
    }

    /**
     * Builds a text-free page that holds, from a third of the way down the content area, an
     * optional chapter-end ad, then the chapter-end bar and the invitation line. Its char count is
     * fixed at 2, so buildNextPage, seeing offset size - 1 plus 2 reach size, moves on to the next
     * chapter. A failure is tracked, and the page is returned with the lines added so far.
     */
    private TextPage buildChapterEndPage(ChapterInfo chapterInfo) {
        int pageIndex = 0;
        if (currentPage != null && !currentPage.isAdPage()) {
            pageIndex = currentPage.getPageIndex() + 1;
        }
        TextPage page = new TextPage(bookId, bookSource, pageIndex);
        try {
            ChapterInfo pageChapterinfo = chapterInfo.cloneChapterinfo();
            page.setCharCount(2);
            page.setChapterInfo(pageChapterinfo);

            float elementX = pageView.contentLeft;
            float elementY = pageView.contentTop + pageView.contentHeight / 3;

            // 章节尾部广告
            if (adProvider.shouldShowAd(chapterInfo.getChapterNum(), true, 0)) {
                BaseNativeAd ad = adProvider.getAd(true);
                if (ad != null) {
                    LayoutLine line = buildAdElement(elementX, elementY, ad);
                    if (line != null) {
                        page.addLine(line);
                        // Only an ad line that was actually built moves the bar down by the ad
                        // height plus one line spacing.
                        elementY += getAdHeight() + pageView.lineSpacing;
                    }
                }
            }

            LayoutLine chapterEndLine = buildChapterEndElement(elementX, elementY, chapterInfo);
            page.addLine(chapterEndLine);
            elementY += getChapterEndBarHeight();
            LayoutLine bottomLine = buildInvitationElement(elementX, elementY, chapterInfo);
            page.addLine(bottomLine);
        } catch (Exception e) {
            e.printStackTrace();
            PageTracker.onEvent(CommonLib.appContext, "ERR_BOOKVIEW_PARSER_COMPOSE_ERROR", "err_msg", " 40009 ::: " + e.getMessage());
        }
        return page;
    }

    /**
     * Lays out text forward from chapterParams' offset until the next line would pass the content
     * bottom or the chapter ends. The page's char count is how far the next page's start must
     * advance. It may place one inline ad line and, at chapter end, the end ad, bar and
     * invitation, or set deferNextPage when they do not fit.
     */
    private TextPage buildPage(final ChapterInfo chapterParams, int pageIndex) throws Exception {
        TextPage page = new TextPage(bookId, bookSource, pageIndex);
        // Whether this page carries an inline ad depends on the chapter number and the page index.
        boolean hasInlineAd = adProvider != null
                && adProvider.shouldShowAd(chapterParams.getChapterNum(), false, pageIndex);
        page.setAdPage(hasInlineAd);

        ChapterLayout chapterLayout = parserListener.getChapter(chapterParams.getChapterNum());
        ChapterInfo chapterInfo = chapterLayout.cloneChapterinfo();
        chapterInfo.setChapterOffset(chapterParams.getChapterOffset());
        page.setCharCount(0);
        chapterInfo.setBookID(bookId);
        page.setChapterInfo(chapterInfo);

        // buildTextLine marks a line as chapter end once the cursor's offset equals this end
        // offset.
        int fullOffset = chapterLayout.getEndOffset();
        // A page starting at offset 0 opens with an indented line; later lines find paragraph
        // starts themselves from the preceding newline.
        boolean needIndent = chapterInfo.getChapterOffset() == 0;

        float lineX = pageView.contentLeft;
        float topMargin = pageView.contentTop;

        // Puts the shared cursor on the start char; each buildTextLine call below takes blocks
        // from here in order.
        parserListener.seekTo(chapterInfo);

        LayoutLine line = null;
        int composedOffset = 0;
        int lineCount = 0;
        // Lines that fit once an ad's height is set aside, truncated. Worked example:
        // contentHeight 1800, ad height 800, lineHeight 50 and lineSpacing 20 give 1000 / 70 =
        // 14.28, so 14 lines.
        float pageAvailableHeight = (pageView.contentHeight - getAdHeight()) / (pageView.lineHeight + pageView.lineSpacing);
        int pageTotalLineCount = (int) pageAvailableHeight;
        boolean addedAdLine = false;
        // Stays -1 unless a non-single-page inline ad is available, so the ad branch in the loop
        // cannot fire otherwise; a single-page ad is attached to the page instead of to a line.
        int insertAdLineNumber = -1;
        BaseNativeAd inlineAd = null;
        if (page.isAdPage() && adProvider != null) {
            inlineAd = adProvider.getAd(false);
            if (inlineAd != null) {
                if (!inlineAd.isSinglePageAd()) {
                    insertAdLineNumber = inlineAd.calculateInsertPosition(pageTotalLineCount, pageView.contentTop, pageView.contentHeight, lastLineHeight, pageView.lineSpacing, getAdHeight());
                } else {
                    page.setSinglePageAd(inlineAd);
                }
            }
        }
        boolean needCompose = true;
        while (needCompose) {
            // lineCount numbers the lines the page shows, so the ad takes the slot whose number
            // matches; empty lines are taken back out below.
            lineCount++;
            // If the ad line cannot be built, the slot falls through to an ordinary text line.
            if ((lineCount == insertAdLineNumber) && ((line = buildAdElement(lineX, topMargin, inlineAd)) != null)) {
                addedAdLine = true;
            } else {
                line = buildTextLine(lineX, topMargin, needIndent, fullOffset, chapterInfo);
                // Kept for the next page's ad insert calculation.
                lastLineHeight = line.getHeight();
                needIndent = false;
            }

            topMargin += line.getHeight();
            // A line that would pass the bottom is dropped and its chars are not counted, so the
            // next page, which starts at offset plus char count, lays that text out again.
            if (topMargin > pageView.contentTop + pageView.contentHeight) {
                needCompose = false;
            } else if (topMargin == pageView.contentTop + pageView.contentHeight) {
                composedOffset += line.getCharCount();
                page.addLine(line);
                needCompose = false;
            } else {
                composedOffset += line.getCharCount();
                // Empty lines still count their chars toward the offset but take no place on the
                // page.
                if (!line.isEmpty()) {
                    page.addLine(line);
                }
            }

            // Uncounting empty lines keeps the ad slot tied to visible lines.
            if (line.isEmpty()) {
                lineCount--;
            }

            if (!needCompose) {
                break;
            } else if (line.isChapterEnd()) {
                if (adProvider != null) {
                    // When the inline ad was placed or no end ad is due, only the bar and
                    // invitation are considered, and only if shouldShowChapterEnd allows;
                    // otherwise the end ad, bar and invitation go in together.
                    if (addedAdLine || !adProvider.shouldShowAd(chapterParams.getChapterNum(), true, pageIndex)) {
                        if (adProvider.shouldShowChapterEnd(chapterParams.getChapterNum())) {
                            // Needs room for a spacing, the bar, another spacing and the
                            // invitation. Worked example: bottom at 1900, bar 132, invitation 132
                            // and spacing 20 give a threshold of 1596, so a topMargin of 1600
                            // defers the bar.
                            if (topMargin > pageView.contentTop + pageView.contentHeight - getChapterEndBarHeight() - pageView.lineSpacing - getInvitationHeight() - pageView.lineSpacing) {
                                // 当前页再无法容纳下章节结束标志，将章节结束标志移到下一页
                                deferNextPage = page;
                            } else {
                                topMargin += pageView.lineSpacing;
                                LayoutLine bottomLine = buildChapterEndElement(lineX, topMargin, chapterParams);
                                page.addLine(bottomLine);
                                topMargin += getChapterEndBarHeight();

                                // 本章完页推荐
                                bottomLine = buildInvitationElement(lineX, topMargin, chapterParams);
                                page.addLine(bottomLine);
                            }
                        }
                    } else {
                        // Same test with the ad height and a third spacing added; this branch adds
                        // the bar without asking shouldShowChapterEnd.
                        if (topMargin > pageView.contentTop + pageView.contentHeight - getChapterEndBarHeight() - pageView.lineSpacing - getAdHeight() - pageView.lineSpacing - getInvitationHeight() - pageView.lineSpacing) {
                            // 当前页再无法容纳下广告和章节结束标志，将章节结束标志移到下一页
                            deferNextPage = page;
                        } else {
                            // 章节尾部广告
                            BaseNativeAd ad = adProvider.getAd(true);
                            // With no end ad available, the bar and invitation still go in, just
                            // without the ad's height above them.
                            if (ad != null) {
                                topMargin += pageView.lineSpacing;
                                page.addLine(buildAdElement(lineX, topMargin, ad));
                                topMargin += getAdHeight();
                            }
                            topMargin += pageView.lineSpacing;
                            page.addLine(buildChapterEndElement(lineX, topMargin, chapterParams));
                            topMargin += getChapterEndBarHeight();

                            // 本章完页推荐
                            page.addLine(buildInvitationElement(lineX, topMargin, chapterParams));
                        }
                    }
                }
                needCompose = false;
            } else {
                // Spacing follows only visible lines, so empty lines add no vertical gap.
                if (!line.isEmpty()) {
                    topMargin += pageView.lineSpacing;
                }
            }
        }
        // Includes the chars of empty lines and of blanks skipped in buildTextLine, since both
        // count toward the offset.
        page.setCharCount(composedOffset);
        return page;
    }

    /**
     * Builds the page whose text ends at chapterParams' offset. It finds a paragraph start some
     * way before the target, lays out every line from there to the target, then keeps the bottom
     * lines that fit and adds ads and end content below them. If everything fits, it lays the page
     * out forward from that start instead.
     */
    private TextPage buildPageEndingAt(ChapterInfo chapterParams, int pageIndex) throws Exception {
        TextPage page = new TextPage(bookId, bookSource, pageIndex);
        ChapterLayout chapterLayout = parserListener.getChapter(chapterParams.getChapterNum());
        ChapterInfo chapterInfo = chapterLayout.cloneChapterinfo();
        page.setCharCount(0);
        CharElement textElement = null;
        // fullOffset comes from the listener for the target, so the layout loop below stops at the
        // line that holds it.
        int fullOffset = parserListener.findEndOffset(chapterParams.getChapterOffset(), chapterInfo);
        // Count of chars from the chapter's first char through the target: with the layout
        // starting at 0 and a target of 2499, offset is 2500.
        int offset = chapterParams.getChapterOffset() - chapterLayout.getChapterOffset() + 1;
        chapterInfo.setBookID(bookId);
        page.setChapterInfo(chapterInfo);
        boolean isChapterEnd = chapterInfo.getSize() - 1 <= chapterParams.getChapterOffset();
        boolean isInlineAdTurn = adProvider != null && adProvider.shouldShowAd(chapterParams.getChapterNum(), false, pageIndex);
        // Inline and chapter-end ads never share a page; the end ad wins. isChapterEnd is true when
        // the target is the chapter's last char or beyond.
        boolean isEndAdTurn = isChapterEnd
                && adProvider != null && adProvider.shouldShowAd(chapterParams.getChapterNum(), true, pageIndex);
        if (isEndAdTurn) {
            isInlineAdTurn = false;
        }
        page.setAdPage(isInlineAdTurn || isEndAdTurn);
        // Only a chapter stretch longer than the look-back window needs a scan; otherwise layout
        // starts at the chapter's first char.
        if (offset > pageView.lookBackLength) {
            // The scan starts lookBackLength chars before the target and runs back at most twice
            // that, or only to the chapter start when that is nearer. Worked example:
            // lookBackLength 1000 and offset 2500 give length 1500, so the scan can reach 2499
            // chars before the target, the chapter's first char.
            int length = pageView.lookBackLength * 2;
            if (offset < pageView.lookBackLength * 3) {
                length = offset - pageView.lookBackLength;
            }
            chapterInfo.setChapterOffset(chapterParams.getChapterOffset() - pageView.lookBackLength);
            parserListener.seekTo(chapterInfo);
            boolean isWordStart = true;
            // Counts blocks visited; the cursor moves back once per visited block except the last,
            // so the start lands on the block that stopped the scan.
            int composedOffset = 0;
            // 向前回退，直到遇到换行为止
            for (int i = 0; i < length && isWordStart; i++) {
                composedOffset++;
                LayoutBlock parserBlock = parserListener.getCurrentBlock();
                if (parserBlock != null) {
                    // Non-char blocks are stepped over without ending the scan.
                    if (!(parserBlock instanceof CharElement)) {
                        parserListener.moveToPrevious();
                        continue;
                    }
                    textElement = (CharElement) parserBlock;
                    // A newline or an emphasized char ends the scan, and layout begins at that
                    // block.
                    if (newlineChar != textElement.getFirstChar()
                            && !textElement.isEmphasized()) {
                        //不是换行，回退一个
                        parserListener.moveToPrevious();
                        continue;
                    }
                }
                isWordStart = false;
            }
            // Moves the start back by the steps taken: a scan that stopped on its 40th block puts
            // the start 39 chars before the scan's first position.
            chapterInfo.setChapterOffset(chapterInfo.getChapterOffset() - (composedOffset - 1));
        } else {
            chapterInfo.setChapterOffset(chapterLayout.getChapterOffset());
        }

        // All lines from the found start to the target, each built at the top margin and moved
        // into place once the kept lines are known.
        List<LayoutLine> tempLines = new ArrayList<>();

        LayoutLine line = null;
        boolean needCompose = true;
        boolean needIndent = chapterInfo.getChapterOffset() == 0;

        float lineX = pageView.contentLeft;
        float topMargin = pageView.contentTop;
        float currentPageHeight = 0;

        parserListener.seekTo(chapterInfo);

        // Stops only at the line flagged as reaching fullOffset, so the whole stretch from the
        // start to the target is measured.
        while (needCompose) {
            line = buildTextLine(lineX, topMargin, needIndent, fullOffset, chapterInfo);
            currentPageHeight += line.getHeight();
            tempLines.add(line);
            if (line.isChapterEnd()) {
                needCompose = false;
            } else {
                if (!line.isEmpty()) {
                    currentPageHeight += pageView.lineSpacing;
                }
            }
            needIndent = false;
        }

        float pageAvailableHeight = (pageView.contentHeight - getAdHeight()) / (pageView.lineHeight + pageView.lineSpacing);
        int pageTotalLineCount = (int) pageAvailableHeight;
        int insertAdLineNumber = -1;
        BaseNativeAd inlineAd = null;
        if (isInlineAdTurn && adProvider != null) {
            inlineAd = adProvider.getAd(false);
            if (inlineAd != null) {
                if (!inlineAd.isSinglePageAd()) {
                    insertAdLineNumber = Math.max(inlineAd.calculateInsertPosition(pageTotalLineCount) - 1, 1);
                } else {
                    page.setSinglePageAd(inlineAd);
                }
            }
        }
        // Room for the bar and invitation is reserved only when the target is the chapter end and
        // the provider allows the bar.
        boolean isShowChapterEndBar = adProvider != null && adProvider.shouldShowChapterEnd(chapterParams.getChapterNum());
        int chapterEndBarHeight = isChapterEnd && isShowChapterEndBar ? getChapterEndBarHeight() : 0;
        int invitationHeight = 0;
        if (isChapterEnd && isShowChapterEndBar) {
            invitationHeight = getInvitationHeight();
        }
        // Room for an ad and two spacings is set aside when this is an ad page that will hold an
        // inline ad line or reaches the chapter end.
        int reservedHeight = page.isAdPage() && (insertAdLineNumber != -1 || isChapterEnd) ? (int) (getAdHeight() + pageView.lineSpacing * 2) : 0;
        float pageHeight = pageView.contentHeight - reservedHeight - chapterEndBarHeight - invitationHeight
                - (invitationHeight > 0 ? pageView.lineSpacing : 0);
        // If everything from the found start fits, the forward builder lays the page out from that
        // start, so the page may run past the target.
        if (currentPageHeight < pageHeight) {
            page = buildPage(chapterInfo, pageIndex);
        } else {
            // Walks lines from the last one upward, adding heights and the spacing after each
            // visible line, until the budget is met exactly or passed; i then indexes the first
            // line kept.
            float lineHeight = 0;
            int composedOffset = 0;
            int i = tempLines.size() - 1;
            for (; i >= 0; i--) {
                line = tempLines.get(i);
                lineHeight += line.getHeight();
                if (lineHeight <= pageView.contentHeight - reservedHeight - chapterEndBarHeight - invitationHeight - (invitationHeight > 0 ? pageView.lineSpacing : 0)) {
                    if (lineHeight == pageView.contentHeight - reservedHeight - chapterEndBarHeight - invitationHeight - (invitationHeight > 0 ? pageView.lineSpacing : 0)) {
                        break;
                    } else {
                        if (!line.isEmpty()) {
                            lineHeight += pageView.lineSpacing;
                        }
                    }
                } else {
                    // The line that overflowed is excluded by moving i one line later.
                    i++;
                    break;
                }
            }
            // If every line fit in this walk, all are kept from the first.
            if (i < 0) {
                i = 0;
            }

            topMargin = pageView.contentTop;
            int lineCount = 0;
            // On an inline ad turn the bound allows one pass past the last line, so an ad slot
            // right after the final line can still be filled.
            while (i < (isInlineAdTurn ? tempLines.size() + 1 : tempLines.size())) {
                lineCount++;
                // The ad occupies a slot, so lineCount moves past it before the following text
                // line takes the next number.
                if (lineCount == insertAdLineNumber && isInlineAdTurn) {
                    lineCount++;
                    line = buildAdElement(lineX, topMargin, inlineAd);
                    if (line != null) {
                        topMargin += line.getHeight() + pageView.lineSpacing;
                        page.addLine(line);
                    }
                }
                if (i >= tempLines.size()) {
                    break;
                }
                line = tempLines.get(i);
                composedOffset += line.getCharCount();
                if (!line.isEmpty()) {
                    // Lines were built at the top margin, so each kept line is moved to its place
                    // and its elements follow.
                    line.setY(topMargin);
                    line.updateElementPositions();
                    topMargin += line.getHeight() + pageView.lineSpacing;
                    page.addLine(line);
                } else {
                    // Empty lines are skipped, but their chars still count toward composedOffset.
                    lineCount--;
                }
                i++;
            }
            // 章节尾部广告
            if (isEndAdTurn) {
                BaseNativeAd ad = adProvider.getAd(true);
                if (ad != null) {
                    line = buildAdElement(lineX, topMargin, ad);
                    if (line != null) {
                        topMargin += line.getHeight() + pageView.lineSpacing;
                        page.addLine(line);
                    }
                }
            }

            if (chapterEndBarHeight > 0) {
                line = buildChapterEndElement(lineX, topMargin, chapterInfo);
                if (line != null) {
                    page.addLine(line);
                }
            }

            // The invitation exists only together with the bar, so this advance always comes
            // before it.
            topMargin += getChapterEndBarHeight();
            // 本章完页推荐
            if (invitationHeight > 0) {
                line = buildInvitationElement(lineX, topMargin, chapterInfo);
                if (line != null) {
                    page.addLine(line);
                }
            }
            // The page's first char is the target minus the kept chars plus one: a target of 4999
            // with 600 kept chars gives 4400.
            chapterInfo.setChapterOffset(chapterParams.getChapterOffset() - composedOffset + 1);
            page.setCharCount(composedOffset);
        }
        return page;
    }

    /**
     * 构建广告行
     * @return 广告为空时返回null
     */
    private LayoutLine buildAdElement(float startX, float startY, BaseNativeAd ad) {
        // Returns null for no ad, which callers use to skip placing it.
        if (ad == null) {
            return null;
        }
        // The ad spans the content width with a height from getAdHeight, and its line has the same
        // height, so layout advances by exactly the ad.
        AdElement adElement = new AdElement(ad);
        int bottomAdHeight = getAdHeight();

        int bottomAdWidth = getPageWidth();
        adElement.setHeight(bottomAdHeight);
        adElement.setWidth(bottomAdWidth);
        adElement.setX(startX);
        adElement.setY(startY);
        LayoutLine adLine = new LayoutLine();
        adLine.setX(startX);
        adLine.setY(startY);
        adLine.setWidth(pageView.contentWidth);
        adLine.setContentHeight(bottomAdHeight);
        adLine.setHeight(bottomAdHeight);
        adLine.setContentWidth(pageView.contentWidth);
        adLine.addElement(adElement);
        return adLine;
    }

    /**
     * Builds a one-element line holding the chapter-end image; the night or day bitmap is chosen
     * when the page is built, so an already built page keeps the image of the theme active then.
     */
    private LayoutLine buildChapterEndElement(float startX, float startY, ChapterInfo endChapterInfo) {
        Bitmap imageChapterEnd;

        if (ThemeUtils.isNightMode()) {
            imageChapterEnd = BitmapFactory.decodeResource(CommonLib.appContext.getResources(), R.mipmap.bk_chapter_end_remove_ad_night);
        } else {
            imageChapterEnd = BitmapFactory.decodeResource(CommonLib.appContext.getResources(), R.mipmap.bk_chapter_end_remove_ad);
        }

        ChapterEndImage endImageElement = new ChapterEndImage(imageChapterEnd, endChapterInfo);

        int chapterEndBarHeight = getChapterEndBarHeight();
        int chapterEndImageWidth = getChapterEndImageWidth();
        endImageElement.setHeight(chapterEndBarHeight);
        endImageElement.setWidth(chapterEndImageWidth);
        // The image is centred on the screen width, not the content area, while the line itself
        // starts at the content left.
        endImageElement.setX((DeviceUtils.getScreenWidth() - chapterEndImageWidth) / 2);
        endImageElement.setY(startY);
        LayoutLine chapterEndLine = new LayoutLine();
        chapterEndLine.setX(startX);
        chapterEndLine.setY(startY);
        chapterEndLine.setWidth(pageView.contentWidth);
        chapterEndLine.setContentHeight(chapterEndBarHeight);
        chapterEndLine.setHeight(chapterEndBarHeight);
        chapterEndLine.setContentWidth(pageView.contentWidth);
        chapterEndLine.addElement(endImageElement);

        return chapterEndLine;
    }

    /**
     * Builds the invitation line from the stored preference text; both line and element sit one
     * lineSpacing below startY, so callers pass the bottom of the bar directly.
     */
    private LayoutLine buildInvitationElement(float startX, float startY, ChapterInfo endChapterInfo) {
        String invitationText = PreferenceUtils.getString("invicativeVideoKey");
        if (TextUtils.isEmpty(invitationText)) {
            invitationText = "";
        }
        InvitationElement invitationElement = new InvitationElement(invitationText, endChapterInfo);

        int invitationHeight = getInvitationHeight();
        int invitationWidth = measureInvitationWidth(invitationText);
        invitationElement.setHeight(invitationHeight);
        invitationElement.setWidth(invitationWidth);
        invitationElement.setX((DeviceUtils.getScreenWidth() - invitationWidth) / 2);
        invitationElement.setY(startY + pageView.lineSpacing);
        LayoutLine invitationLine = new LayoutLine();
        invitationLine.setX(startX);
        invitationLine.setY(startY + pageView.lineSpacing);
        invitationLine.setWidth(pageView.contentWidth);
        invitationLine.setContentHeight(invitationHeight);
        invitationLine.setHeight(invitationHeight);
        invitationLine.setContentWidth(pageView.contentWidth);
        invitationLine.addElement(invitationElement);

        return invitationLine;
    }

    private int getPageWidth() {
        return (int) pageView.contentWidth;
    }

    /**
     * A 16:9 area across the content width plus 56 dp: a content width of 1000 px gives 562 px
     * plus 56 dp.
     */
    private int getAdHeight() {
        return (int) (pageView.contentWidth * 0.5625f) + DeviceUtils.dipToPixel(56.0f);
    }

    private int getChapterEndImageWidth() {
        return DeviceUtils.dipToPixel(150.0f);
    }

    private int getChapterEndBarHeight() {
        return DeviceUtils.dipToPixel(44.0f);
    }

    /**
     * Width of the invitation box: the text measured at 16 dp plus 20 dp, never below 150 dp, so
     * empty text gets the 150 dp minimum.
     */
    private int measureInvitationWidth(String invitationText) {
        Paint paint = new Paint();
        paint.setTextSize(DeviceUtils.dipToPixel(16.0f));
        float textWidth = paint.measureText(invitationText);
        int textRealWidth = DeviceUtils.dipToPixel(20.0f) + (int) textWidth;
        if (textRealWidth <= DeviceUtils.dipToPixel(150.0f)) {
            textRealWidth = DeviceUtils.dipToPixel(150.0f);
        }
        return textRealWidth;
    }

    /**
     * Static so layout can reserve the invitation's height; it returns 0 when no text is stored,
     * which shrinks the chapter-end room checks while the line is still added at zero height.
     */
    public static int getInvitationHeight() {
        String invitationText = PreferenceUtils.getString("invicativeVideoKey");
        if (TextUtils.isEmpty(invitationText)) {
            return 0;
        } else {
            return DeviceUtils.dipToPixel( 44.0f);
        }
    }

    /**
     * Takes blocks from the cursor until a newline, an emphasized char, a line overflow or
     * fullOffset ends the line, and returns the line with its height, content width and block
     * count. On return, the cursor sits on the block after the last one taken, which is where the
     * next line starts.
     */
    private LayoutLine buildTextLine(final float x, final float y, boolean needIndent, int fullOffset, ChapterInfo chapterInfo)  throws Exception {
        float currentLineWidth = 0;
        float maxLineHeight = 0;

        LayoutLine line = new LayoutLine();
        line.setX(x);
        line.setY(y);
        line.setWidth(pageView.contentWidth);
        line.setLetterSpacing(pageView.letterSpacing);
        StringBuilder textBuilder = new StringBuilder();
        int blockCount = 0;
        String highlightText = "";
        float textExtraSize = 0;
        boolean isBold = false;
        boolean isUnderLine = false;
        // Without an explicit indent, a newline just before the cursor marks a paragraph start and
        // turns the indent on.
        if (!needIndent) {
            LayoutBlock lastBlock = parserListener.getPreviousBlock();
            if (lastBlock instanceof CharElement) {
                CharElement lastChar = (CharElement) lastBlock;
                if (newlineChar == lastChar.getFirstChar()) {
                    needIndent = true;
                }
            }
        }

        if (needIndent) {
            line.setIndent(true);
            // The indent is two ideographic spaces, each with letter spacing added.
            float blankSize = measureChar(ideographicSpace, 0);
            currentLineWidth += pageView.letterSpacing + blankSize;
            currentLineWidth += pageView.letterSpacing + blankSize;
            line.setIndentWidth(currentLineWidth);
        } else {
            // 上一行以英文字母结尾且本行以英文字母开头时，行首补连字符
            LayoutBlock lastBlock = parserListener.getPreviousBlock();
            if (lastBlock instanceof CharElement) {
                CharElement lastChar = (CharElement) lastBlock;
                if (isLatinLetter(lastChar.getFirstChar())) {
                    LayoutBlock nextBlock = parserListener.getCurrentBlock();
                    if (nextBlock instanceof CharElement) {
                        CharElement nextChar = (CharElement) nextBlock;
                        if (isLatinLetter(nextChar.getFirstChar())) {
                            char ch = hyphenChar;
                            textBuilder.append(ch);
                            float hyphenSize = measureChar(ch, nextChar.getExtraTextSize());
                            currentLineWidth += hyphenSize;
                        }
                    }
                }
            }
        }

        boolean isComposeLineStart = true;

        while (isComposeLineStart) {
            LayoutBlock parserBlock = parserListener.getCurrentBlock();
            // Running out of blocks before a line end is an error, not an end of chapter.
            if (parserBlock == null) {
                throw new ComposeException("block is null");
            }

            // Each block taken counts as one char of the line, including skipped blanks and the
            // newline that ends it.
            blockCount++;
                if (parserBlock instanceof CharElement) {
                    CharElement textElement = (CharElement) parserBlock;
                    // An emphasized char ends the line at once and turns it into an empty line as
                    // tall as that char.
                    if (textElement.isEmphasized()) {
                        line.setEmpty(true);
                        maxLineHeight = textElement.getHeight();
                        isComposeLineStart = false;
                    } else {
                        if (newlineChar == textElement.getFirstChar()) {
                            isComposeLineStart = false;
                            if (line.getAlign() == 0) {
                                line.setAlign(1);
                            }
                        } else {
                            // A buffered Latin word is flushed as one CharElement when a
                            // non-letter arrives, with the style of the last letter added.
                            if (!isLatinLetter(textElement.getFirstChar()) && textBuilder.length() > 0) {
                                CharElement latinElement = new CharElement();
                                latinElement.setText(textBuilder.toString());
                                latinElement.setHighlight(highlightText);
                                latinElement.setExtraTextSize(textExtraSize);
                                latinElement.setBold(isBold);
                                latinElement.setUnderline(isUnderLine);
                                latinElement.setWidth(measureText(latinElement.getText(), textExtraSize));
                                textBuilder.setLength(0);
                                highlightText = "";
                                line.addElement(latinElement);
                                textExtraSize = 0;
                                isBold = false;
                                isUnderLine = false;
                            }
                            // Carriage returns and tabs are always dropped; spaces and ideographic
                            // spaces only while the line has no element yet, so leading blanks are
                            // dropped.
                            boolean isSpaceChar = carriageReturnChar == textElement.getFirstChar()
                                    || this.tabChar == textElement.getFirstChar()
                                    || ((ideographicSpace == textElement.getFirstChar() || spaceChar == textElement.getFirstChar())
                                    && line.getElementCount() == 0);
                            if (!isSpaceChar) {
                                // Align types 0 and 1 remove the paragraph indent if it was
                                // applied and take back its width; type 2 keeps it.
                                switch (parserBlock.getAlignType()) {
                                    case 0:
                                        line.setAlign(1);
                                        if (line.hasIndent() && currentLineWidth > 0) {
                                            line.setIndent(false);
                                            currentLineWidth -= (measureChar(ideographicSpace, 0) + pageView.letterSpacing) * 2.0f;
                                            line.setIndentWidth(0.0f);
                                        }
                                        break;
                                    case 1:
                                        line.setAlign(3);
                                        if (line.hasIndent() && currentLineWidth > 0) {
                                            line.setIndent(false);
                                            currentLineWidth -= (measureChar(ideographicSpace, 0) + pageView.letterSpacing) * 2.0f;
                                            line.setIndentWidth(0.0f);
                                        }
                                        break;
                                    case 2:
                                        line.setAlign(2);
                                        break;
                                }
                                float charSize = measureChar(textElement.getFirstChar(), textElement.getExtraTextSize());
                                parserBlock.setWidth(charSize);
                                currentLineWidth += charSize;
                                // The char that would pass maxLineWidth is taken back out, and the
                                // punctuation rules below decide what ends this line.
                                if (currentLineWidth > pageView.maxLineWidth) {
                                    currentLineWidth -= charSize;
                                    blockCount--;
                                    // 1: 行尾标点压缩后放在本行；2/3: 把上一个字符一起移到下一行
                                    int punctuationType = 0;
                                    // A closing char gets type 1 when the next block is not a char
                                    // or not closing, and type 2 when the next char is closing
                                    // too.
                                    for (int i = 0; i < closingPunctuation.length && punctuationType == 0; i++) {
                                        if (textElement.getFirstChar() == closingPunctuation[i]) {
                                            LayoutBlock anotherBlock = parserListener.getNextBlock();
                                            if (anotherBlock instanceof CharElement) {
                                                char punctuation2 = ((CharElement) anotherBlock).getFirstChar();
                                                punctuationType = 1;
                                                for (int j = 0; j < closingPunctuation.length && 1 == punctuationType; j++) {
                                                    if (punctuation2 == closingPunctuation[j]) {
                                                        punctuationType = 2;
                                                    }
                                                }
                                            } else {
                                                punctuationType = 1;
                                            }
                                        }
                                    }
                                    // Type 3 applies only to a non-closing char that follows an
                                    // opening mark, so the mark moves down with it.
                                    if (punctuationType == 0) {
                                        LayoutBlock anotherBlock = parserListener.getPreviousBlock();
                                        if (anotherBlock instanceof CharElement) {
                                            char punctuation2 = ((CharElement) anotherBlock).getFirstChar();
                                            for (int j = 0; j < openingPunctuation.length && punctuationType == 0; j++) {
                                                if (punctuation2 == openingPunctuation[j]) {
                                                    punctuationType = 3;
                                                }
                                            }
                                        }
                                    }
                                    switch (punctuationType) {
                                        case 1:
                                            // Full-width forms are converted to half width to
                                            // squeeze them in, for example '，' becomes ','. The
                                            // char is added even though the line grows, and its
                                            // count is restored because it is consumed.
                                            char halfWidthChar = toHalfWidth(textElement.getFirstChar());
                                            textElement.setText(halfWidthChar);
                                            charSize = measureChar(halfWidthChar, textElement.getExtraTextSize());
                                            parserBlock.setWidth(charSize);
                                            currentLineWidth += charSize;
                                            blockCount++;
                                            line.addElement(parserBlock);
                                            break;
                                        case 2:
                                        case 3:
                                            // The char before the overflow is pulled back: from
                                            // the word buffer if a word is pending, otherwise as
                                            // the line's last element.
                                            if (textBuilder.length() > 0) {
                                                char lastChar2 = textBuilder.charAt(textBuilder.length() - 1);
                                                textBuilder.deleteCharAt(textBuilder.length() - 1);
                                                float lastCharSize = measureChar(lastChar2, textExtraSize);
                                                currentLineWidth -= lastCharSize;
                                            } else {
                                                LayoutBlock lastElement = line.getElement(line.getElementCount() - 1);
                                                currentLineWidth -= lastElement.getWidth();
                                                line.removeElement(line.getElementCount() - 1);
                                                // A Latin word is one element, so its other letters
                                                // go back too, unless it was all the line held.
                                                for (int k = ((CharElement) lastElement).getText().length(); k > 1 && line.getElementCount() > 0; k--) {
                                                    blockCount--;
                                                    parserListener.moveToPrevious();
                                                }
                                            }
                                            // Two steps back plus the moveToNext at the loop end
                                            // leave the cursor on the pulled-back char, so it
                                            // starts the next line together with the overflowing
                                            // one.
                                            blockCount--;
                                            parserListener.moveToPrevious();
                                            parserListener.moveToPrevious();
                                            break;
                                        default:
                                            // One step back plus the loop-end moveToNext leave the
                                            // cursor on the overflowing char, which starts the
                                            // next line.
                                            parserListener.moveToPrevious();
                                            break;
                                    }
                                    isComposeLineStart = false;
                                    // Here the block after the cursor is the next line's first
                                    // char; if it is a letter and a word is still buffered, the
                                    // word is cut and gets a trailing hyphen.
                                    LayoutBlock anotherBlock = parserListener.getNextBlock();
                                    if (anotherBlock instanceof CharElement) {
                                        char ch2 = ((CharElement) anotherBlock).getFirstChar();
                                        if (isLatinLetter(ch2) && textBuilder.length() > 0) {
                                            float hyphenSize = measureChar(hyphenChar, textExtraSize);
                                            currentLineWidth += hyphenSize;
                                            textBuilder.append(hyphenChar);
                                        }
                                    }
                                } else {
                                    // The line height is the tallest char seen: the base height
                                    // plus each char's extra size.
                                    float currentLineHeight = getLineHeight(textElement.getExtraTextSize());
                                    if (currentLineHeight > maxLineHeight) {
                                        maxLineHeight = currentLineHeight;
                                    }
                                    // Latin letters are buffered into one word element; other
                                    // chars become elements of their own.
                                    if (isLatinLetter(textElement.getFirstChar())) {
                                        textBuilder.append(textElement.getFirstChar());
                                        textExtraSize = textElement.getExtraTextSize();
                                        isBold = textElement.isBold();
                                        isUnderLine = textElement.isUnderline();
                                        highlightText = parserBlock.getHighlight();
                                    } else {

                                        line.addElement(parserBlock);
                                    }
                                }
                            }
                        }
                    }
                }
            // Reaching fullOffset ends the line and the layout; a line with nothing on it becomes
            // empty.
            if (parserListener.getCurrentOffset() == fullOffset) {
                line.setChapterEnd(true);
                if (line.getElementCount() == 0) {
                    line.setEmpty(true);
                }
                isComposeLineStart = false;
            }
            // Always advances, so the cursor ends one past the last block taken.
            parserListener.moveToNext();
        }

        if (textBuilder.length() > 0) {
            CharElement latinElement = new CharElement();
            latinElement.setText(textBuilder.toString());
            latinElement.setHighlight(highlightText);
            latinElement.setExtraTextSize(textExtraSize);
            latinElement.setBold(isBold);
            latinElement.setUnderline(isUnderLine);
            latinElement.setWidth(measureText(latinElement.getText(), textExtraSize));
            textBuilder.setLength(0);
            line.addElement(latinElement);
        }
        if (line.getElementCount() == 0) {
            line.setEmpty(true);
        }
        // maxLineHeight stays 0 for a line holding only skipped blanks and a newline, so such a
        // line adds no height.
        line.setHeight(maxLineHeight);
        // The content width excludes the indent width.
        line.setContentWidth(currentLineWidth - line.getIndentWidth());
        line.arrangeElements();
        // buildPage sums this block count to advance the next page's start.
        line.setCharCount(blockCount);
        return line;
    }

    /**
     * Measures one char with a copy of the page's text paint enlarged by extraTextSize; a new
     * Paint is made per call, so the shared paint's size is never changed.
     */
    public float measureChar(char c, float extraTextSize) {
        char[] arr = new char[1];
        arr[0] = c;
        Paint paint = new Paint(pageView.textPaint);
        paint.setTextSize(paint.getTextSize() + extraTextSize);
        return paint.measureText(arr, 0, arr.length);
    }

    public float getLineHeight(float extraTextSize) {
        return pageView.lineHeight + extraTextSize;
    }

    /**
     * Same copied-paint measurement as measureChar, for a whole Latin word.
     */
    public float measureText(String text, float extraTextSize) {
        Paint paint = new Paint(pageView.textPaint);
        paint.setTextSize(paint.getTextSize() + extraTextSize);
        return paint.measureText(text);
    }

    /**
     * ASCII letters only, so accented Latin letters never join a word or get a hyphen.
     */
    private boolean isLatinLetter(char ch) {
        return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z');
    }

    /**
     * Maps the ideographic space to a plain space and the full-width forms U+FF01 to U+FF5E to
     * ASCII by subtracting 0xFEE0; other chars such as '。' come back unchanged.
     */
    private char toHalfWidth(char ch) {
        if (ch == ideographicSpace) {
            ch = ' ';
        } else if (ch > '\uFF00' && ch < '\uFF5F') {
            ch -= 0xFEE0;
        }
        return ch;
    }
}
