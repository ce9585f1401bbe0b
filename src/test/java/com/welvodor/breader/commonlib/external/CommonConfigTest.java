/*
 * Walks CommonConfig's whole login cycle in one test. While logged out, checkLogin returns false
 * and starts BKLoginActivity. Entering a number in the login form and clicking its button finishes
 * that screen and logs in, after which checkLogin returns true and starts nothing. logout then
 * clears both the token and the logged-in state.
 */
package com.welvodor.breader.commonlib.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welvodor.breader.commonlib.view.loginRegister.BKLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonConfigTest {

    @Test
    public void checkLoginOpensTheLoginScreenUntilATokenIsEntered() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(CommonConfig.checkLogin(activity));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BKLoginActivity.class.getName(), intent.getComponent().getClassName());

        BKLoginActivity login = Robolectric.buildActivity(BKLoginActivity.class, intent).setup().get();
        // The form is found by position: it is the first child of the content view, with the
        // number field at index 0 and the button at index 1. Any change to that layout order
        // breaks these lookups.
        ViewGroup form = (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("13900000000");
        form.getChildAt(1).performClick();
        assertTrue(login.isFinishing());
        assertTrue(CommonConfig.isLoggedIn());
        assertTrue(CommonConfig.checkLogin(activity));
        // A null here shows that the logged-in checkLogin queued no second start; the earlier
        // login intent was already taken by getNextStartedActivity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        CommonConfig.logout();
        assertFalse(CommonConfig.isTokenPresent());
        assertFalse(CommonConfig.isLoggedIn());
        // the app id drops the channel's part after "_"
        assertEquals("breader.1.0.10", CommonConfig.getAppId());
    }
}
