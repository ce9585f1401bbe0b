/*
 * Drives the reader's menu in a Robolectric activity against a stub server, checking what each
 * menu action leads to. Each test opens a book with the shared helpers and taps the page centre to
 * show the menu. It then clicks menu views and checks the result: the intent that was started, the
 * chapter reached, the page layout, the stored preferences or the text-to-speech calls. setUp
 * starts the server and waits until the app config's recharge URL points at it, so the URL
 * assertions compare against the stub's base URL. The private helpers click, work the overflow
 * popup and wait for chapters, and each one runs the main looper so posted work lands before
 * assertions.
 */
package com.welvodor.breader.bookview.view.menuView;

import static com.welvodor.breader.bookview.view.BKBookViewActivityTest.idle;
import static com.welvodor.breader.bookview.view.BKBookViewActivityTest.open;
import static com.welvodor.breader.bookview.view.BKBookViewActivityTest.text;
import static com.welvodor.breader.bookview.view.BKBookViewActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.colossus.common.utils.PreferenceUtils;
import com.welvodor.breader.bookview.R;
import com.welvodor.breader.bookview.view.BKBookViewActivity;
import com.welvodor.breader.bookview.view.bookView.flipAnim.HorizontalFlip;
import com.welvodor.breader.bookview.view.bookView.pageView.PageView;
import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.breader.commonlib.external.AppConfigManager;
import com.welvodor.breader.commonlib.view.other.BKCommonShareDialog;
import com.welvodor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Native graphics mode makes text drawing and measuring real, which the page character counts
 * compared after font and line-space changes depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuViewTest {
    private StubServer server;
    /**
     * Each test assigns this through open(...) before any helper runs, since every helper reads
     * it.
     */
    private BKBookViewActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        AppConfigManager.getInstance().fetchAppConfig(null);
        // The config fetch finishes in the background; waiting until the recharge URL starts with
        // the stub's base URL makes sure the config in use came from this server.
        TestServer.await(() -> AppConfigManager.getInstance().getRechargeUrl().startsWith(server.baseUrl()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void openMenu() {
        View pageView = activity.findViewById(R.id.book_view_page_view);
        // A touch whose start and end are both the page centre is a plain tap, which brings up the
        // top menu.
        touch(pageView, pageView.getWidth() / 2f, pageView.getHeight() / 2f, pageView.getWidth() / 2f, pageView.getHeight() / 2f);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the looper through the shared idle helper so the click's posted work, such as a
        // started activity or a relayout, is done before the next assertion.
        idle(300);
    }

    private String openedUrl() {
        // getNextStartedActivity removes the intent it returns, so each call checks one click; if
        // nothing was started it returns null and the next line throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.welvodor.breader.bookstore.view.BKMainBrowserActivity", intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    private void clickInPopup(int id) {
        // The comment, reward and share buttons live in the popup shown by the "more" button,
        // which must be open before the click and closed after it.
        click(R.id.fy_menu_top_view_btn_more);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(id).performClick();
        idle(100);
        assertFalse(popup.isShowing());
    }

    private void awaitChapter(int chapter) throws Exception {
        // Chapter changes load in the background, so this polls the current page's chapter number
        // until it matches.
        TestServer.await(() -> activity.getCurrentPage().getChapterInfo().getChapterNum() == chapter);
    }

    @Test
    public void eachMenuActionDoesItsWork() throws Exception {
        activity = open(2, 0);
        openMenu();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_menu_top_view).getVisibility());
        // Book pages are all served under the stub's /store/ path with bookId=1.
        String book = server.baseUrl() + "/store/";

        click(R.id.fy_menu_top_view_btn_detail);
        assertEquals(book + "detail.html?bookId=1", openedUrl());
        click(R.id.fy_menu_bottom_view_ib_menu_tv);
        assertEquals(book + "catalog.html?bookId=1", openedUrl());
        click(R.id.fy_menu_top_view_btn_buy);
        // The recharge and forum URLs come from the config fetched in setUp, not from fixed
        // strings.
        assertEquals(AppConfigManager.getInstance().getRechargeUrl(), openedUrl());
        click(R.id.iv_book_view_feedback);
        assertEquals(AppConfigManager.getInstance().getBbsUrl(), openedUrl());
        clickInPopup(R.id.fy_menu_top_view_btn_comment);
        assertEquals(book + "comment.html?bookId=1", openedUrl());
        clickInPopup(R.id.fy_menu_top_view_btn_shang);
        assertEquals(book + "reward.html?bookId=1", openedUrl());
        clickInPopup(R.id.fy_menu_top_view_btn_share);
        // Share opens a dialog rather than an activity, and the test dismisses it before moving on
        // to the chapter controls.
        assertTrue(ShadowDialog.getLatestDialog() instanceof BKCommonShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        click(R.id.fy_menu_bottom_view_ib_next_chapter);
        awaitChapter(3);
        click(R.id.fy_menu_bottom_view_ib_pre_chapter);
        awaitChapter(2);
        SeekBar jump = activity.findViewById(R.id.fy_menu_bottom_view_sb_jump);
        // Setting the progress alone does not jump; the jump happens when tracking stops, so the
        // test calls the listener's onStopTrackingTouch itself, and this top value lands on
        // chapter 4.
        jump.setProgress(10000);
        shadowOf(jump).getOnSeekBarChangeListener().onStopTrackingTouch(jump);
        awaitChapter(4);
        // Rollback returns to the position held before the jump, which is chapter 2 at offset 0.
        click(R.id.fy_menu_jump_percent_ib_rollback);
        awaitChapter(2);
        assertEquals(0, activity.getCurrentPage().getChapterInfo().getChapterOffset());

        click(R.id.fy_menu_bottom_view_ib_setting_tv);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fy_menu_setting_view).getVisibility());
        // A larger font fits fewer characters on a page, so one step up (to 20.0) must lower the
        // count; the count is read again before the line-space change.
        int chars = activity.getCurrentPage().getCharCount();
        click(R.id.fy_menu_bottom_view_btn_font_inc);
        assertEquals("20.0", ((TextView) activity.findViewById(R.id.fy_menu_bottom_view_tv_font_size)).getText().toString());
        assertTrue(activity.getCurrentPage().getCharCount() < chars);
        chars = activity.getCurrentPage().getCharCount();
        click(R.id.fy_menu_bottom_view_ib_large);
        // The large line-space button stores index 0 in place of the default 1 and again leaves
        // fewer characters on the page.
        assertEquals(0, PreferenceUtils.get("KeyLineSpaceIndex", 1));
        assertTrue(activity.getCurrentPage().getCharCount() < chars);

        PageView pageView = activity.findViewById(R.id.book_view_page_view);
        click(R.id.fy_menu_bottom_view_ib_theme4);
        // Theme 4 sets background colour 4; night mode switches to colour 0, and turning night off
        // restores colour 4, so the day theme is remembered through night mode.
        assertEquals(ReadSettingConfig.bgColors[4], pageView.getPageStyle().bgColor);
        click(R.id.fy_menu_bottom_view_ib_night);
        assertTrue(PreferenceUtils.get("SettingThemeNight", false));
        assertEquals(ReadSettingConfig.bgColors[0], pageView.getPageStyle().bgColor);
        click(R.id.fy_menu_bottom_view_ib_night);
        assertEquals(ReadSettingConfig.bgColors[4], pageView.getPageStyle().bgColor);

        click(R.id.fy_menu_bottom_view_btn_flip2);
        assertTrue(pageView.flipPage instanceof HorizontalFlip);
        // Clicking the system-light box lets the slider drive the window brightness: progress 51
        // must give 0.2 (51/255) within 0.01.
        click(R.id.fy_menu_bottom_view_cb_system_light);
        SeekBar light = activity.findViewById(R.id.fy_menu_bottom_view_sb_light);
        light.setProgress(51);
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.01f);

        // Clicking the root view closes the menu; after it is reopened, the back button finishes
        // the activity.
        click(R.id.fy_menu_root_view);
        openMenu();
        click(R.id.fy_menu_top_view_btn_back);
        assertTrue(activity.isFinishing());
    }

    /**
     * Depth-first search that returns the first TextView whose text contains the string, or null
     * if none does; a TextView is tested before a ViewGroup, so a matching view returns itself.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void listeningIsForMembersAndThenReadsThePageAloud() throws Exception {
        activity = open(1, 0);
        openMenu();
        click(R.id.fy_menu_top_view_btn_listen);
        // Without the member preference, listen shows a gate dialog holding the member-only text;
        // the test closes it with the button found by its text.
        Dialog gate = ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        assertTrue(findText(gate.getWindow().getDecorView(), "会员独享") != null);
        findText(gate.getWindow().getDecorView(), "取消").performClick();

        // With the preference set, the same button opens a different dialog.
        PreferenceUtils.put("vipListenBookKey", true);
        click(R.id.fy_menu_top_view_btn_listen);
        Dialog cache = ShadowDialog.getLatestDialog();
        assertTrue(cache != gate && cache.isShowing());
        // Pressing the cache button starts background work that ends by showing the listen panel.
        findText(cache.getWindow().getDecorView(), "立即缓存").performClick();
        View listenPanel = activity.findViewById(R.id.fy_menu_listen_view);
        TestServer.await(() -> listenPanel.getVisibility() == View.VISIBLE);

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        String pageText = text(activity.getCurrentPage());
        // The shadow engine speaks only after onInit reports SUCCESS, and the first utterance must
        // be the current page's whole text.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(pageText, shadowOf(tts).getSpokenTextList().get(0));

        // Play acts as pause here: it stops the engine and queues no new text.
        click(R.id.fy_menu_listen_view_ib_play);
        assertTrue(shadowOf(tts).isStopped());
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());
        // Picking voice 1 speaks the same page again and queues further text after it, so the list
        // grows past two.
        click(R.id.fy_menu_listen_view_btn_voice1);
        assertEquals(pageText, shadowOf(tts).getSpokenTextList().get(1));
        assertTrue(shadowOf(tts).getSpokenTextList().size() > 2);
        // a speech error stops listening as the stop button does
        shadowOf(tts).getUtteranceProgressListener().onError("page");
        // After the error, reopening the menu must not show the listen panel, and the spoken count
        // must stay where it was.
        idle(300);
        int spoken = shadowOf(tts).getSpokenTextList().size();
        openMenu();
        assertNotEquals(View.VISIBLE, listenPanel.getVisibility());
        assertEquals(spoken, shadowOf(tts).getSpokenTextList().size());
    }
}
