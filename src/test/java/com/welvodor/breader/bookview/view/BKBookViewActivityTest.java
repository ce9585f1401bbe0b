/*
 * Robolectric tests of the book reader against a stub server that serves a sample book, run in
 * native graphics mode so rendered pages have real pixels. Helpers open the reader at a chapter
 * and offset and wait for its first page, join a page's character text, and list the chapters as
 * the server cuts them. Others read the latest toast, advance the main looper and send finger
 * gestures; most are public static. The tests check opening and rendering, page turns by tap,
 * swipe and volume key across chapter ends, and adding and removing a bookmark by pulling the page
 * down.
 */
package com.welvodor.breader.bookview.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.colossus.common.utils.PreferenceUtils;
import com.welvodor.breader.bookview.R;
import com.welvodor.breader.bookview.view.bookView.bookmark.BookMarkView;
import com.welvodor.breader.bookview.view.bookView.pageView.PageView;
import com.welvodor.breader.bookview.view.bookView.parser.element.CharElement;
import com.welvodor.breader.bookview.view.bookView.parser.element.LayoutBlock;
import com.welvodor.breader.bookview.view.bookView.parser.element.TextPage;
import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.stubserver.BookRoutes;
import com.welvodor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BKBookViewActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    public static BKBookViewActivity open(int chapter, int offset) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BKBookViewActivity.class)
                .putExtra("bookId", "1").putExtra("chapterNum", chapter).putExtra("offset", offset);
        BKBookViewActivity activity = Robolectric.buildActivity(BKBookViewActivity.class, intent).setup().get();
        // Returns only after the reader has a current page, so callers can read that page right
        // away.
        TestServer.await(() -> activity.getCurrentPage() != null);
        return activity;
    }

    public static String text(TextPage page) {
        StringBuilder text = new StringBuilder();
        // Walks every line's blocks and keeps only CharElement text, so other kinds of block add
        // nothing to the string.
        for (int i = 0; i < page.getLineCount(); i++) {
            for (LayoutBlock block : page.getLine(i).getElements()) {
                if (block instanceof CharElement) {
                    text.append(((CharElement) block).getText());
                }
            }
        }
        return text.toString();
    }

    /** {name, text} of each chapter of the sample book, as the stub server cuts it. */
    public static List<String[]> chapters() throws Exception {
        List<String[]> chapters = new ArrayList<>();
        // readBook fills the given list in place with one name and text pair per chapter.
        BookRoutes.readBook(chapters);
        return chapters;
    }

    @Test
    public void opensTheChapterAtTheOffsetAndRendersIt() throws Exception {
        BKBookViewActivity activity = open(2, 10);

        TextPage page = activity.getCurrentPage();
        // Chapter numbers start at 1 and the list starts at 0, so chapter 2 is index 1.
        String[] chapter = chapters().get(1);
        assertEquals(2, page.getChapterInfo().getChapterNum());
        assertEquals(10, page.getChapterInfo().getChapterOffset());
        assertEquals(chapter[0], page.getChapter().getChapterName());

        PageView pageView = activity.findViewById(R.id.book_view_page_view);
        Bitmap bitmap = pageView.renderPage(page, true);
        // Counts non-background pixels on every second row and column, a quarter of the page, and
        // requires more than 200, so a blank page fails.
        int bg = pageView.getPageStyle().bgColor, inked = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                if (bitmap.getPixel(x, y) != bg) {
                    inked++;
                }
            }
        }
        assertTrue("page shows text", inked > 200);
        // Offset 10 means the page starts at character 10 of the chapter text, so the page text
        // must begin with characters 10 to 12.
        assertTrue(text(page), text(page).startsWith(chapter[1].substring(10, 13)));
    }

    public static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    public static void idle(long millis) {
        // Moves the main looper's clock forward by the given time and runs the tasks that fall
        // due, letting delayed work and animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger going down at (x0, y0) and up at (x1, y1), moving in between if the points differ. */
    public static void touch(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        if (x0 != x1 || y0 != y1) {
            // Four evenly spaced moves 20 ms apart; for x going from 80 to 20 the moves land at
            // 65, 50, 35 and 20.
            for (int i = 1; i <= 4; i++) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                        x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
            }
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
        // The 600 ms idle lets any page turn the gesture started finish before the caller reads
        // the page.
        idle(600);
    }

    @Test
    public void tapsAndSwipesTurnPagesAcrossChapterEnds() throws Exception {
        BKBookViewActivity activity = open(1, 0);
        View pageView = activity.findViewById(R.id.book_view_page_view);
        // At the footer's height, below any ad or chapter-end element of the page.
        float w = pageView.getWidth(), y = pageView.getHeight() - 2;

        // A tap on the left tenth of the first page cannot go back, so the reader shows the
        // first-page toast.
        touch(pageView, w * 0.1f, y, w * 0.1f, y);
        assertEquals("已经是第一页了", toast());

        TextPage first = activity.getCurrentPage();
        // A right-to-left swipe turns forward one page, so the new offset equals the first page's
        // character count.
        touch(pageView, w * 0.8f, y, w * 0.2f, y);
        assertEquals(first.getCharCount(), activity.getCurrentPage().getChapterInfo().getChapterOffset());
        // Taps the right side until chapter 2 begins, capped at 10 taps so a broken page turn
        // cannot loop forever.
        for (int i = 0; i < 10 && activity.getCurrentPage().getChapterInfo().getChapterNum() == 1; i++) {
            touch(pageView, w * 0.9f, y, w * 0.9f, y);
        }
        TextPage page = activity.getCurrentPage();
        assertEquals(2, page.getChapterInfo().getChapterNum());
        assertEquals(0, page.getChapterInfo().getChapterOffset());
        assertTrue(text(page).startsWith(chapters().get(1)[1].substring(0, 5)));

        touch(pageView, w * 0.1f, y, w * 0.1f, y);
        page = activity.getCurrentPage();
        assertEquals(1, page.getChapterInfo().getChapterNum());
        // Going back from the start of chapter 2 lands on chapter 1's last page, whose text
        // reaches to within one character of the chapter's end.
        assertTrue(page.getChapterInfo().getChapterOffset() + page.getCharCount() >= page.getChapterInfo().getSize() - 1);

        // horizontal flip: the swipe's direction decides, whichever half it starts in
        PreferenceUtils.put("KeyFlipPageMode", 1);
        activity.onFlipModeChange(1);
        // A swipe that starts left of center but moves left still turns forward, and one that
        // starts right of center but moves right turns back to the same last page.
        touch(pageView, w * 0.45f, y, w * 0.1f, y);
        assertEquals(2, activity.getCurrentPage().getChapterInfo().getChapterNum());
        touch(pageView, w * 0.55f, y, w * 0.9f, y);
        assertEquals(page.getChapterInfo().getChapterOffset(), activity.getCurrentPage().getChapterInfo().getChapterOffset());

        // the volume keys turn pages only while the app config's switch is on
        assertFalse(key(activity, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(1, activity.getCurrentPage().getChapterInfo().getChapterNum());
        PreferenceUtils.put("vipVolumeFlipKey", true);
        // With the flag set, volume down turns forward and volume up turns back, and both keys
        // report handled.
        assertTrue(key(activity, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(2, activity.getCurrentPage().getChapterInfo().getChapterNum());
        assertTrue(key(activity, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(1, activity.getCurrentPage().getChapterInfo().getChapterNum());
    }

    private static boolean key(BKBookViewActivity activity, int keyCode) {
        // Sends only ACTION_DOWN; the result tells whether the activity consumed the key.
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle(600);
        return handled;
    }

    @Test
    public void pullingThePageDownAddsAndDeletesABookmark() throws Exception {
        BKBookViewActivity activity = open(1, 0);
        PageView pageView = activity.findViewById(R.id.book_view_page_view);
        BookMarkView markView = activity.findViewById(R.id.book_view_book_mark);
        float x = pageView.getWidth() / 2f;

        // A 190 pixel downward drag from near the top, along the middle, is the pull that toggles
        // the bookmark.
        touch(pageView, x, 10, x, 200);
        frames(markView, () -> activity.hasBookmark(activity.getCurrentPage()));
        // Book 1's bookmarks are stored as chapter:offset, here "1:0"; removing the only one
        // leaves an empty string.
        assertEquals("1:0", PreferenceUtils.getString("bookmarks_1"));
        Bitmap marked = pageView.renderPage(activity.getCurrentPage(), true);
        // Samples a pixel 4 pixels below the top, left of a right-edge band 50 dp wide converted
        // with the bitmap density; a strongly red, low-green color shows the bookmark icon is
        // drawn on the page.
        int icon = marked.getPixel(marked.getWidth() - 1 - (int) (50 * marked.getDensity() / 160f) - 4, 4);
        assertTrue(Integer.toHexString(icon), Color.red(icon) > 200 && Color.green(icon) < 120);

        touch(pageView, x, 10, x, 200);
        frames(markView, () -> !activity.hasBookmark(activity.getCurrentPage()));
        assertEquals("", PreferenceUtils.getString("bookmarks_1"));
        // Gives the mark view 300 ms after removal before it must stop showing.
        idle(300);
        assertFalse(markView.isShowing());
    }

    /** Draws the view frame by frame (its animation runs in onDraw) until the condition holds. */
    static void frames(View view, java.util.function.BooleanSupplier done) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // At most 60 frames 20 ms apart, about 1.2 s of animation, before the final assertion.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            view.draw(new Canvas(bitmap));
            idle(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
