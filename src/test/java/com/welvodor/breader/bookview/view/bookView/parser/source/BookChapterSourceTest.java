/*
 * Tests BookChapterSource's cursor over book "1001", served by the stub server. getChapter loads a
 * chapter and hands out a fresh ChapterLayout, and seekTo places the cursor at that layout's
 * offset. getPreviousBlock and getNextBlock peek without moving, while moveToNext and
 * moveToPrevious move the cursor. The text helper reads the whole chapter through the cursor to
 * get the expected chars.
 */
package com.welvodor.breader.bookview.view.bookView.parser.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvodor.breader.bookview.view.BKBookViewActivityTest;
import com.welvodor.breader.bookview.view.bookView.parser.element.ChapterLayout;
import com.welvodor.breader.bookview.view.bookView.parser.element.CharElement;
import com.welvodor.breader.bookview.view.bookView.parser.element.LayoutBlock;
import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookChapterSourceTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private BookChapterSource newSource() {
        return new BookChapterSource(RuntimeEnvironment.getApplication(), "1001");
    }

    @Test
    public void theCursorWalksOneChapterWithoutMovingOnLookAhead() throws Exception {
        BookChapterSource source = newSource();
        // the reader asks for the count on the main thread: it downloads nothing
        assertEquals(0, source.getChapterCount());
        assertTrue(server.requests("/api/book/chapterList").isEmpty());
        ChapterLayout layout = source.getChapter(2);
        // Loading chapter 2 also fills in the count, which then matches the stub book's chapters.
        assertEquals(BKBookViewActivityTest.chapters().size(), source.getChapterCount());
        int size = layout.getSize();
        // The end offset is the index of the last char, size - 1.
        assertEquals(size - 1, layout.getEndOffset());
        // Only this layout moves; later getChapter calls still start at 0.
        layout.setChapterOffset(40);
        // every call hands out a new layout at the chapter's base offset
        assertEquals(0, source.getChapter(2).getChapterOffset());

        String text = text(source, source.getChapter(2));
        source.seekTo(layout);
        assertEquals(text.charAt(40), first(source.getCurrentBlock()));
        assertEquals(text.charAt(39), first(source.getPreviousBlock()));
        assertEquals(text.charAt(41), first(source.getNextBlock()));
        // Peeking left the cursor at 40.
        assertEquals(40, source.getCurrentOffset());
        assertEquals(40, source.findEndOffset(40, layout));

        layout.setChapterOffset(size - 1);
        source.seekTo(layout);
        // At the last char, the cursor's offset equals the layout's end offset, and there is
        // nothing to peek after it.
        assertEquals(layout.getEndOffset(), source.getCurrentOffset());
        assertNull(source.getNextBlock());
        source.moveToNext();
        // The second move past the end leaves the cursor where the first one put it, so one
        // moveToPrevious below lands on the last char again.
        source.moveToNext();
        assertNull(source.getCurrentBlock());
        source.moveToPrevious();
        assertEquals(text.charAt(size - 1), first(source.getCurrentBlock()));

        layout.setChapterOffset(0);
        source.seekTo(layout);
        assertNull(source.getPreviousBlock());
        // At offset 0 there is no previous block, and moving back leaves no current block.
        source.moveToPrevious();
        assertNull(source.getCurrentBlock());
    }

    private static char first(LayoutBlock block) {
        return ((CharElement) block).getFirstChar();
    }

    /** The chapter's text, read through the cursor from its start. */
    private static String text(BookChapterSource source, ChapterLayout layout) {
        source.seekTo(layout);
        StringBuilder sb = new StringBuilder();
        // Reads until the cursor has no current block, one char per block.
        for (LayoutBlock b = source.getCurrentBlock(); b != null; b = source.getCurrentBlock()) {
            sb.append(first(b));
            source.moveToNext();
        }
        return sb.toString();
    }
}
