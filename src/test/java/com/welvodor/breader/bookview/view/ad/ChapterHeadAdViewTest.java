/*
 * Robolectric tests of the reader's chapter-head and page ads. Each test opens the book at chapter
 * 1 through the BKBookViewActivityTest helpers, drives the page view with synthetic taps and
 * swipes, and checks which ad views are visible. setUp runs before every test: it starts the stub
 * server, calls AdTestSupport.reset and requires an ad config, and tearDown stops the server
 * again. The third test does not read through the book: it drives a ChapterHeadAdView directly
 * with an ad fetched through AdManager.
 */
package com.welvodor.breader.bookview.view.ad;

import static com.welvodor.breader.bookview.view.BKBookViewActivityTest.idle;
import static com.welvodor.breader.bookview.view.BKBookViewActivityTest.open;
import static com.welvodor.breader.bookview.view.BKBookViewActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.welvodor.breader.bookview.R;
import com.welvodor.breader.bookview.view.BKBookViewActivity;
import com.welvodor.breader.bookview.view.BKBookViewActivityTest;
import com.welvodor.breader.bookview.view.bookView.parser.element.TextPage;
import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.breader.commonlib.advertisement.AdManager;
import com.welvodor.breader.commonlib.advertisement.AdTestSupport;
import com.welvodor.breader.commonlib.advertisement.callback.NativeAdCallback;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigManager;
import com.welvodor.breader.commonlib.advertisement.model.BaseNativeAd;
import com.welvodor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChapterHeadAdViewTest {
    /**
     * Started in setUp and stopped in tearDown, so each test talks to its own server.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        AdTestSupport.reset();
        // The test fails here, before any book is opened, if no ad config could be requested.
        assertNotNull(AdTestSupport.requestConfig());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void readingIntoANewChapterShowsItsHeadAdUntilTheButtonIsTapped() throws Exception {
        BKBookViewActivity activity = open(1, 0);
        View pageView = activity.findViewById(R.id.book_view_page_view);
        // The tap point is near the right edge and 2 px above the bottom; with a 1000-wide view, x
        // is 950.
        float x = pageView.getWidth() * 0.95f, y = pageView.getHeight() - 2;
        // Taps until the chapter number changes, capped at 10 taps so that a page that never turns
        // fails at the assert below instead of looping forever.
        for (int i = 0; i < 10 && activity.getCurrentPage().getChapterInfo().getChapterNum() == 1; i++) {
            touch(pageView, x, y, x, y);
        }
        // The loop stops on any chapter change, so this checks that the reader moved to chapter 2
        // and not further.
        assertEquals(2, activity.getCurrentPage().getChapterInfo().getChapterNum());

        TextView chapterName = activity.findViewById(R.id.chapter_name);
        // The head view is reached as the chapter name's parent, and its visibility is what the
        // button tap must change.
        View headView = (View) chapterName.getParent();
        assertEquals(View.VISIBLE, headView.getVisibility());
        // chapters().get(1) is the second chapter's entry, and its first element must be the shown
        // chapter name.
        assertEquals(BKBookViewActivityTest.chapters().get(1)[0], chapterName.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.native_template_ad_container).getVisibility());

        // The test lets 1200 ms pass before the button is tapped and 500 ms after it before
        // checking that the head view is gone.
        idle(1200);
        activity.findViewById(R.id.btn_chapter_head).performClick();
        idle(500);
        assertEquals(View.GONE, headView.getVisibility());
    }

    @Test
    public void aSinglePageFeedAdShowsBetweenPagesAndASwipeOnwardsUncoversThePage() throws Exception {
        BKBookViewActivity activity = open(1, 0);
        View pageView = activity.findViewById(R.id.book_view_page_view);
        float w = pageView.getWidth(), y = pageView.getHeight() - 2;
        // Feed ads come in their loading order, one every third page: the reading goes back and
        // forth through the short book until the single-page one comes up.
        boolean forward = true;
        // Both views stay null until a page with the single-page button is shown. The loop
        // condition tests headView first, so button is only read once headView is set, which
        // happens only when button was found.
        View button = null, headView = null;
        // Stops once both views are visible, or after 80 taps.
        for (int i = 0; i < 80 && (headView == null || headView.getVisibility() != View.VISIBLE
                || button.getVisibility() != View.VISIBLE); i++) {
            TextPage before = activity.getCurrentPage();
            float x = forward ? w * 0.95f : w * 0.05f;
            touch(pageView, x, y, x, y);
            // A tap that leaves the same page object in place means the start or end of the book
            // was reached, so the direction flips. For example, true ^= true gives false, and the
            // next taps go backward.
            forward ^= activity.getCurrentPage() == before;
            button = activity.findViewById(R.id.btn_single_page);
            // The overlay is taken as the button's parent.
            headView = button == null ? null : (View) button.getParent();
        }
        TextPage page = activity.getCurrentPage();
        assertNotNull(page.getSinglePageAd());
        assertEquals(View.VISIBLE, headView.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());

        idle(1200);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // The button's top must be at or below 0 and its layout height must end within the root
        // view, so it lies fully inside the window vertically.
        assertTrue(at[1] >= 0 && at[1] + button.getLayoutParams().height <= button.getRootView().getHeight());
        // Reading forward, the swipe runs from 0.8w to 0.2w; reading backward, it runs from 0.2w
        // to 0.8w, following the direction of reading.
        float from = forward ? w * 0.8f : w * 0.2f;
        touch(headView, from, y, w - from, y);
        // The swipe only hides the overlay; the page under it must stay the same object.
        assertEquals(View.GONE, headView.getVisibility());
        assertSame(page, activity.getCurrentPage());
        // Once the overlay is gone, a tap at the swipe's end point reaches the page view and
        // leaves the page. Only the fact that the page changed is checked.
        touch(pageView, w - from, y, w - from, y);
        assertNotSame(page, activity.getCurrentPage());
    }

    @Test
    public void aPageAdAfterAFullScreenOneHasNoOverlayAndAFetchEndingAfterReleaseIsDropped() throws Exception {
        BKBookViewActivity activity = open(1, 0);
        // A one-element array lets the anonymous callback hand the ad back out of an effectively
        // final local.
        final BaseNativeAd[] ad = new BaseNativeAd[1];
        AdManager.getInstance().fetchNativeAd(activity, AdConfigManager.getAvailableAdPosItemAndSupplement(5),
                new NativeAdCallback() {
                    @Override
                    public void onFetchSuccess(BaseNativeAd result) {
                        ad[0] = result;
                    }

                    @Override
                    public void onFetchFail() {
                    }
                });
        // The fetch must have called back within these 100 ms; otherwise ad[0] is null and the
        // next line throws.
        idle(100);
        ChapterHeadAdView view = new ChapterHeadAdView(activity, activity);
        // The ad is flagged as full-screen so that showNativeAd shows the force-click overlay.
        ad[0].adPosItem.isFullScreenAd = 1;
        view.showNativeAd(ad[0], true);
        View overlay = activity.findViewById(R.id.force_click_view);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        idle(1200);
        // The view is dismissed, and the test waits, before the same ad object is shown again with
        // the flag cleared.
        view.dismissForward();
        idle(1200);
        ad[0].adPosItem.isFullScreenAd = 0;
        view.showNativeAd(ad[0], true);
        assertEquals(View.GONE, overlay.getVisibility());

        // The chapter-head template item is taken, so the next one is fetched as a native ad.
        AdConfigManager.getAvailableAdPosItemAndSupplement(13);
        // An empty chapter name is shown and the view is released at once. The 100 ms idle gives
        // the fetch time to end after the release, and the test passes as long as nothing throws.
        view.showChapterHead("");
        view.release();
        idle(100);
    }
}
