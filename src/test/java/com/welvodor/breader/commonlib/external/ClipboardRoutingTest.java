/*
 * Checks what a BKBaseFragmentActivity does with the clipboard when it starts for a logged-in
 * user. A JSON clip with a "scheme" link opens the book view with the link's query values and
 * source "clipboard", then the clip is emptied so the link is acted on only once. A "##...##" code
 * opens the browser on a bargain page. For a logged-out user the clip is neither routed nor
 * cleared. PageActivity is an empty subclass that lets Robolectric build the base class's
 * behaviour as a launchable activity.
 */
package com.welvodor.breader.commonlib.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ClipboardRoutingTest {
    public static class PageActivity extends BKBaseFragmentActivity {
    }

    private Application app;
    private ClipboardManager clipboard;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Each test starts logged in; the logged-out test turns this off itself before building
        // the page.
        CommonConfig.setLoggedIn(true);
    }

    private String clipText() {
        // Reads the first item of the primary clip, which assumes a clip is set; each test sets
        // one before starting the page.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void schemeLinkIsRoutedOnceAndCleared() {
        clipboard.setPrimaryClip(ClipData.newPlainText("data",
                "{\"scheme\":\"breader://bookview?bookId=42&chapterNum=3&offset=120\"}"));
        ActivityController<PageActivity> page = Robolectric.buildActivity(PageActivity.class).setup();
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals("com.welvodor.breader.bookview.view.BKBookViewActivity", reader.getComponent().getClassName());
        assertEquals("42", reader.getStringExtra("bookId"));
        // chapterNum and offset arrive as int extras taken from the link query; the -1 defaults
        // would show a missing extra.
        assertEquals(3, reader.getIntExtra("chapterNum", -1));
        assertEquals(120, reader.getIntExtra("offset", -1));
        assertEquals("clipboard", reader.getStringExtra("source"));
        // The clip is replaced with empty text rather than left holding the link.
        assertEquals("", clipText());

        // Resuming again with the emptied clip starts nothing, which shows the link is routed only
        // once.
        page.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bargainCodeOpensTheBargainPage() {
        clipboard.setPrimaryClip(ClipData.newPlainText("data", "##bk1_ABC_act1##"));
        Robolectric.buildActivity(PageActivity.class).setup();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals("com.welvodor.breader.bookstore.view.BKMainBrowserActivity", browser.getComponent().getClassName());
        // Trace: in "##bk1_ABC_act1##", "ABC" becomes invitationCode and "act1" becomes
        // activityId, and also the first label of the host.
        assertEquals("https://act1.share.books.example/vip_bargain/#/bargaining?activityId=act1&invitationCode=ABC",
                browser.getStringExtra("url"));
    }

    @Test
    public void loggedOutUserClipboardIsLeftAlone() {
        CommonConfig.setLoggedIn(false);
        clipboard.setPrimaryClip(ClipData.newPlainText("data", "##bk1_ABC_act1##"));
        Robolectric.buildActivity(PageActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
        // The clip keeps its original text, so nothing was read out and cleared.
        assertEquals("##bk1_ABC_act1##", clipText());
    }
}
