package com.welvodor.breader.bookview.view.bookView.parser.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.colossus.common.utils.PreferenceUtils;
import com.welvodor.breader.bookview.view.bookView.parser.element.ChapterLayout;
import com.welvodor.breader.bookview.view.bookView.parser.element.CharElement;
import com.welvodor.breader.bookview.view.bookView.parser.element.LayoutBlock;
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
        server = StubServer.start(0);
        PreferenceUtils.put("KEY_FORCE_API_HOST", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private BookChapterSource newSource() {
        return new BookChapterSource(RuntimeEnvironment.getApplication(), "1001");
    }

    @Test
    public void chaptersAreDownloadedOnceReportedAndReadByTheirFormat() throws Exception {
        BookChapterSource source = newSource();
        final boolean[] fetched = new boolean[1];
        source.fetchChapter(1, (chapterNum, ready) -> fetched[0] = ready);
        long deadline = System.currentTimeMillis() + 10000;
        while (!fetched[0] && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(fetched[0]);
        assertEquals(4, source.getChapterCount());
        assertEquals("海边的小书店", source.getBookName());
        ChapterLayout first = source.getChapter(1);
        assertEquals("第一章 雨夜来客", first.getChapterName());
        assertTrue(text(source, first).startsWith("那天晚上，雨下得很大。"));
        // the last chapter comes as plain gzip
        ChapterLayout last = source.getChapter(4);
        assertTrue(text(source, last).endsWith("店里的灯，依然亮着。\n"));
        assertNull(source.getChapter(0));
        assertNull(source.getChapter(5));

        newSource().getChapter(1);
        int chapterOneDownloads = 0;
        for (StubServer.Request r : server.requests("/api/book/chapter")) {
            chapterOneDownloads += "1".equals(r.param("chapterNum")) ? 1 : 0;
        }
        assertEquals(1, chapterOneDownloads);
        int reports = 0;
        while (reports < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            reports = 0;
            for (StubServer.Request r : server.requests("/api/operation/statistics")) {
                reports += "download".equals(r.param("type")) && "false".equals(r.param("isCache")) ? 1 : 0;
            }
        }
        // chapters 1 and 2 (fetched with 1) and 4
        assertEquals(3, reports);
    }

    @Test
    public void theCursorWalksOneChapterWithoutMovingOnLookAhead() {
        BookChapterSource source = newSource();
        ChapterLayout layout = source.getChapter(2);
        int size = layout.getSize();
        assertEquals(size - 1, layout.getEndOffset());
        layout.setChapterOffset(40);
        // every call hands out a new layout at the chapter's base offset
        assertEquals(0, source.getChapter(2).getChapterOffset());

        String text = text(source, source.getChapter(2));
        source.seekTo(layout);
        assertEquals(text.charAt(40), first(source.getCurrentBlock()));
        assertEquals(text.charAt(39), first(source.getPreviousBlock()));
        assertEquals(text.charAt(41), first(source.getNextBlock()));
        assertEquals(40, source.getCurrentOffset());
        assertEquals(40, source.findEndOffset(40, layout));

        layout.setChapterOffset(size - 1);
        source.seekTo(layout);
        assertEquals(layout.getEndOffset(), source.getCurrentOffset());
        assertNull(source.getNextBlock());
        source.moveToNext();
        source.moveToNext();
        assertNull(source.getCurrentBlock());
        source.moveToPrevious();
        assertEquals(text.charAt(size - 1), first(source.getCurrentBlock()));

        layout.setChapterOffset(0);
        source.seekTo(layout);
        assertNull(source.getPreviousBlock());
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
        for (LayoutBlock b = source.getCurrentBlock(); b != null; b = source.getCurrentBlock()) {
            sb.append(first(b));
            source.moveToNext();
        }
        return sb.toString();
    }
}
