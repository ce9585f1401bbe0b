/*
 * Tests PageComposer's line breaking, its chapter-end bar and invitation, its ad placement and its
 * page tiling, using a BookPageView with fixed metrics. setUp writes chapters 1 and 2 of the
 * "composer" book to disk as gzipped UTF-16LE. The composer helper wires the page view, a
 * BookChapterSource and an optional AdProvider together, then composes the chosen chapter from
 * offset 0. The anonymous provider answers from the three boolean fields, so a test must set them
 * before it builds a composer. Each test reads the composed pages back through lines(), which
 * turns every line into a string.
 */
package com.welvodor.breader.bookview.view.bookView.parser.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import com.colossus.common.utils.PreferenceUtils;
import com.welvodor.breader.bookview.view.bookView.pageView.BookPageView;
import com.welvodor.breader.bookview.view.bookView.parser.element.AdElement;
import com.welvodor.breader.bookview.view.bookView.parser.element.ChapterEndImage;
import com.welvodor.breader.bookview.view.bookView.parser.element.CharElement;
import com.welvodor.breader.bookview.view.bookView.parser.element.LayoutBlock;
import com.welvodor.breader.bookview.view.bookView.parser.element.TextPage;
import com.welvodor.breader.bookview.view.bookView.parser.source.BookChapterSource;
import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigModel;
import com.welvodor.breader.commonlib.advertisement.model.BaseNativeAd;
import com.welvodor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Robolectric measures every char 1 wide, so with a content width of 10 a line holds 10 chars;
 * the indent takes 2. Lines are 10 high with no gap; a page is 300 high unless a test says.
 */
@RunWith(RobolectricTestRunner.class)
public class PageComposerTest {
    private static final String RULES_TEXT = "一二三四五六七八，九十甲乙丙丁戊己壬“庚辛癸子丑寅卯辰巳。”午未\nHello internationalization.\n甲乙丙丁Word!”\n";
    /**
     * Expected lines in order. Each paragraph's first line is indented, an English word is split
     * with a hyphen at the end of one line and another at the start of the next, and a closing
     * quote stays with the text before it.
     */
    private static final List<String> RULES_LINES = Arrays.asList("一二三四五六七八,", "九十甲乙丙丁戊己壬",
            "“庚辛癸子丑寅卯辰", "巳。”午未", "Hello in-", "-ternation-", "-alization.",
            "甲乙丙丁", "Word!”");

    private StubServer server;
    /**
     * Read by the provider on every call, so changing a flag affects only composers built
     * afterwards.
     */
    private boolean inlineAd;
    private boolean endAd;
    private boolean endBar;

    private final AdProvider provider = new AdProvider() {
        @Override
        public boolean shouldShowAd(int chapterNum, boolean chapterEnd, int pageIndex) {
            // The ?: operator binds looser than &&, so this is chapterEnd ? endAd : (inlineAd &&
            // pageIndex == 0). An inline ad is offered only for page index 0.
            return chapterEnd ? endAd : inlineAd && pageIndex == 0;
        }

        @Override
        public BaseNativeAd getAd(boolean chapterEnd) {
            // A stub ad with an empty AdPosItem that reports itself as always available and has no
            // logo.
            return new BaseNativeAd(new AdConfigModel.AdPosItem()) {
                @Override
                public void onNativeAdExposure(View nativeAdLayout) {
                }

                @Override
                public void onNativeAdClick(View nativeAdLayout) {
                }

                @Override
                public boolean isAdAvailable(android.content.Context context) {
                    return true;
                }

                @Override
                public Bitmap getAdvertiserLogo() {
                    return null;
                }
            };
        }

        @Override
        public boolean shouldShowChapterEnd(int chapterNum) {
            return endBar;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        PreferenceUtils.put("invicativeVideoKey", "看视频免广告");
        StringBuilder longChapter = new StringBuilder();
        // 25 paragraphs of 6 chars each, newline included, so chapter 2 is 150 chars long. With
        // the 2-wide indent, each paragraph fits on one line, giving 25 lines, or 250 of the
        // default 300 height.
        for (int i = 0; i < 25; i++) {
            longChapter.append("段落文字。\n");
        }
        // chapters 1 and 2 of this book are on disk already; 3 and 4 come from the stub server
        writeChapter(1, RULES_TEXT);
        writeChapter(2, longChapter.toString());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void linesBreakByThePunctuationIndentAndHyphenRules() throws Exception {
        // No provider, so the page holds text only; 9 lines of 10 high fit easily in 300.
        TextPage page = composer("composer", null, 1).getCurrentPage();
        assertEquals(RULES_LINES, lines(page));
        assertTrue(page.getLine(0).hasIndent());
        assertFalse(page.getLine(1).hasIndent());
        assertTrue(page.getLine(4).hasIndent());
        // The first char of an indented line starts right after the 2-wide indent.
        assertEquals(2f, page.getLine(0).getElement(0).getX(), 0.001f);
        // a full line is justified to the right edge, a paragraph's last line is not
        LayoutBlock last = page.getLine(1).getElement(8);
        assertEquals(10f, last.getX() + last.getWidth(), 0.001f);
        assertEquals(4f, page.getLine(3).getElement(4).getX(), 0.001f);
        // The count includes every newline, so the single page covers the whole chapter.
        assertEquals(RULES_TEXT.length(), page.getCharCount());
    }

    @Test
    public void theChapterEndsWithTheBarAndInvitationOrAPageOfTheirOwn() throws Exception {
        endBar = true;
        PageComposer composer = composer("composer", provider, 1);
        List<String> expected = new ArrayList<>(RULES_LINES);
        expected.addAll(Arrays.asList("[END]", "[INV]"));
        TextPage page = composer.getCurrentPage();
        assertEquals(expected, lines(page));

        // a tap on the bar goes to the listener, one on the text does not
        final List<LayoutBlock> tapped = new ArrayList<>();
        // The bar is the first element of the line right after the text lines.
        LayoutBlock bar = page.getLine(RULES_LINES.size()).getElement(0);
        // The up event lands 1 unit inside the bar's top-left corner; dispatchTouch reports true
        // and passes the bar to the listener.
        assertTrue(page.dispatchTouch(up(bar.getX() + 1, bar.getY() + 1), null, tapped::add));
        assertFalse(page.dispatchTouch(up(5, 5), null, tapped::add));
        assertEquals(1, tapped.size());
        assertTrue(tapped.get(0) instanceof ChapterEndImage);

        // 25 lines leave no room below: the bar and invitation get the next page, then chapter 3
        composer.setChapter("2", 2, 0);
        // Chapter 2 is recomposed from offset 0 on the same composer.
        composer.composeChapter(false);
        assertEquals(25, composer.getCurrentPage().getLineCount());
        assertEquals(Arrays.asList("[END]", "[INV]"), lines(composer.getNextPage()));
        assertTrue(composer.turnToNextPage());
        // After turning onto the bar page, the page after it opens chapter 3 at offset 0.
        assertEquals(3, composer.getNextPage().getChapterInfo().getChapterNum());
        assertEquals(0, composer.getNextPage().getChapterInfo().getChapterOffset());

        // a later page holds the bar, though the page before it, composed from the chapter start,
        // had no room for it: chapter 3 follows
        composer.setChapter("2", 2, 24);
        composer.composeChapter(false);
        assertEquals(Arrays.asList("[END]", "[INV]"), lines(composer.getCurrentPage()).subList(21, 23));
        assertEquals(3, composer.getNextPage().getChapterInfo().getChapterNum());
    }

    @Test
    public void inlineAndChapterEndAdsComeFromTheProvider() throws Exception {
        endBar = true;
        inlineAd = true;
        endAd = true;
        // the inline ad goes after the third line, and no end ad joins it on the page
        List<String> expected = new ArrayList<>(RULES_LINES);
        // Index 3 places the ad line after the first three text lines.
        expected.add(3, "[AD]");
        expected.addAll(Arrays.asList("[END]", "[INV]"));
        assertEquals(expected, lines(composer("composer", provider, 1).getCurrentPage()));

        inlineAd = false;
        expected = new ArrayList<>(RULES_LINES);
        expected.addAll(Arrays.asList("[AD]", "[END]", "[INV]"));
        // With the inline ad off, the end ad takes the line before the bar.
        assertEquals(expected, lines(composer("composer", provider, 1).getCurrentPage()));
    }

    @Test
    public void pagesTileTheBookForwardAndBackward() throws Exception {
        // pages of at most about 100 chars, so later pages' backward scans start inside the chapter
        PageComposer composer = composer("1001", null, 1, 100);
        // Walks forward until there is no next page, checking on each turn that the pages join.
        // The walk must end in chapter 4.
        while (composer.getNextPage() != null) {
            TextPage from = composer.getCurrentPage();
            TextPage to = composer.getNextPage();
            assertAdjacent(from, to);
            assertTrue(composer.turnToNextPage());
        }
        assertEquals(4, composer.getCurrentPage().getChapterInfo().getChapterNum());
        while (composer.getPrevPage() != null) {
            TextPage prev = composer.getPrevPage();
            // a chapter's first page is composed forward from its start, so it may overlap the next
            if (prev.getChapterInfo().getChapterOffset() > 0
                    || prev.getCharCount() < composer.getCurrentPage().getChapterInfo().getChapterOffset()) {
                assertAdjacent(prev, composer.getCurrentPage());
            }
            // Checked before each backward turn, after the neighbours have been composed.
            assertLinesInPlace(composer.getCurrentPage());
            assertTrue(composer.turnToPrevPage());
        }
        assertEquals(1, composer.getCurrentPage().getChapterInfo().getChapterNum());
        assertEquals(0, composer.getCurrentPage().getChapterInfo().getChapterOffset());
    }

    /** Composing the neighbours left the page's blocks where its lines put them. */
    private static void assertLinesInPlace(TextPage page) {
        // Starting at -1 lets a first line at y = 0 pass the strict check.
        float y = -1;
        for (int i = 0; i < page.getLineCount(); i++) {
            float lineY = page.getLine(i).getElement(0).getY();
            assertTrue(lineY > y);
            for (LayoutBlock block : page.getLine(i).getElements()) {
                assertEquals(lineY, block.getY(), 0.001f);
            }
            y = lineY;
        }
    }

    /** to starts where from ends: right after it, or at the next chapter's start. */
    private static void assertAdjacent(TextPage from, TextPage to) {
        int fromChapter = from.getChapterInfo().getChapterNum();
        int fromEnd = from.getChapterInfo().getChapterOffset() + from.getCharCount();
        // The page reaches the chapter's end once offset plus chars covers the size. For example,
        // offset 140 with 10 chars in a chapter of size 150 gives 150 ≥ 150, so the next page must
        // be chapter n + 1 at offset 0.
        if (fromEnd >= from.getChapterInfo().getSize()) {
            assertEquals(fromChapter + 1, to.getChapterInfo().getChapterNum());
            assertEquals(0, to.getChapterInfo().getChapterOffset());
        } else {
            assertEquals(fromChapter, to.getChapterInfo().getChapterNum());
            assertEquals(fromEnd, to.getChapterInfo().getChapterOffset());
        }
    }

    private PageComposer composer(String bookId, AdProvider adProvider, int chapterNum) throws Exception {
        // Uses the default page height of 300.
        return composer(bookId, adProvider, chapterNum, 300);
    }

    /** A page of 10-char lines; looking back twice a page's chars, as BookPageView does. */
    private PageComposer composer(String bookId, AdProvider adProvider, int chapterNum, int contentHeight) throws Exception {
        BookPageView pageView = new BookPageView(RuntimeEnvironment.getApplication());
        pageView.contentLeft = 0;
        pageView.contentTop = 0;
        pageView.contentWidth = 10;
        pageView.maxLineWidth = 10;
        pageView.contentHeight = contentHeight;
        pageView.letterSpacing = 0;
        pageView.lineHeight = 10;
        pageView.lineSpacing = 0;
        // For the default height this is 600.
        pageView.lookBackLength = 2 * contentHeight;
        PageComposer composer = new PageComposer(adProvider);
        composer.setPageView(pageView);
        composer.setParserListener(new BookChapterSource(RuntimeEnvironment.getApplication(), bookId));
        composer.setBookInfo(bookId, "test");
        // The chapter id is the chapter number as a string, and composing starts at offset 0.
        composer.setChapter(String.valueOf(chapterNum), chapterNum, 0);
        composer.composeChapter(false);
        return composer;
    }

    private static List<String> lines(TextPage page) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < page.getLineCount(); i++) {
            StringBuilder sb = new StringBuilder();
            for (LayoutBlock block : page.getLine(i).getElements()) {
                if (block instanceof CharElement) {
                    sb.append(((CharElement) block).getText());
                } else {
                    // A block that is neither a CharElement, an AdElement nor a ChapterEndImage is
                    // labelled as the invitation.
                    sb.append(block instanceof AdElement ? "[AD]" : block instanceof ChapterEndImage ? "[END]" : "[INV]");
                }
            }
            lines.add(sb.toString());
        }
        return lines;
    }

    private static MotionEvent up(float x, float y) {
        // An ACTION_UP with down time, event time and meta state all 0.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
    }

    private static void writeChapter(int chapterNum, String text) throws Exception {
        // The "composer" book's chapters are written under this directory, one file per chapter,
        // named by its number.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book/composer");
        dir.mkdirs();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            // The file holds the text as UTF-16LE, compressed with gzip.
            gz.write(text.getBytes(StandardCharsets.UTF_16LE));
        }
        Files.write(new File(dir, String.valueOf(chapterNum)).toPath(), out.toByteArray());
    }
}
