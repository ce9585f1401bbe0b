/*
 * Base activity that resolves userPath before the parent onCreate runs. On creation it starts the
 * push agent and, unless disabled, sets up the status bar. On each resume it reports the page to
 * PageTracker, applies the day or night theme from preferences, and checks the clipboard for links
 * while the user is logged in. On pause it reports the page again. getFullUserPath joins userPath
 * with whatever a subclass returns from getExtraPath.
 */
package com.welvodor.breader.commonlib.external;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.colossus.common.utils.PreferenceUtils;
import com.colossus.common.utils.SystemUtils;
import com.colossus.common.view.base.BaseFragmentActivity;
import com.welvodor.breader.commonlib.helper.ClipboardHelper;
import com.welvodor.breader.commonlib.router.LinkRouter;
import com.welvodor.breader.commonlib.tracking.PageTracker;
import com.umeng.message.PushAgent;

public abstract class BKBaseFragmentActivity extends BaseFragmentActivity {
    /**
     * Must be set before onCreate reaches the status bar step, so a subclass calls
     * disableImmersiveBar before super.onCreate.
     */
    private boolean skipImmersiveBar;
    /**
     * Once set, clipboard checks stop for this activity instance; nothing here resets the flag.
     */
    private boolean clipboardHandled;
    public String userPath;

    protected void disableImmersiveBar() {
        skipImmersiveBar = true;
    }

    protected void markClipboardHandled() {
        clipboardHandled = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ARouter.getInstance().inject(this);

        // Reads the plain extra again in case injection left the field empty.
        if (TextUtils.isEmpty(userPath)) {
            userPath = getIntent().getStringExtra("userPath");
        }
        // 从扩展数据获取userPath
        if (TextUtils.isEmpty(userPath)) {
            // Last fallback is the userPath query parameter of the raw URI that ARouter stores in
            // the intent. For example, a raw URI ending "?userPath=shelf" yields "shelf".
            String extraData = getIntent().getStringExtra(ARouter.RAW_URI);
            if (!TextUtils.isEmpty(extraData)) {
                userPath = Uri.parse(extraData).getQueryParameter("userPath");
            }
        }
        // userPath is resolved first so it is already set when code run by super.onCreate reads
        // it.
        super.onCreate(savedInstanceState);
        PushAgent.getInstance(this).onAppStart();
        //所有页面都设置白色沉浸式状态栏
        if (!skipImmersiveBar) {
            com.gyf.barlibrary.d.a(this).a(android.R.color.white).a(0f).a(true, 0.2f).a(true, 32).a(true).a();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTracker.onPageResume(this);
        // The theme is reapplied on every resume, so a change made on another page shows when the
        // user returns.
        applyNightTheme();
        checkClipboard();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTracker.onPagePause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //释放沉浸式状态栏相关资源
        com.gyf.barlibrary.d.a(this).b();
    }

    protected void applyNightTheme() {
        try {
            boolean nightState = PreferenceUtils.getBoolean("SettingThemeNight", false);
            if (nightState) {
                SystemUtils.applyNightMode(this, 10);
            } else {
                SystemUtils.applyDayMode(this);
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, and the page keeps its current mode.
            e.printStackTrace();
        }
    }

    /**
     * With userPath "home" and extra path "banner" the result is "home,banner". With only userPath
     * it is "home," with a trailing comma. With neither it is "".
     */
    public String getFullUserPath() {
        StringBuilder fullUserPath = new StringBuilder();
        if (!TextUtils.isEmpty(userPath)) {
            fullUserPath.append(userPath).append(",");
        }
        String extraPath = getExtraPath();
        if (!TextUtils.isEmpty(extraPath)) {
            fullUserPath.append(extraPath);
        }
        return fullUserPath.toString();
    }

    private void checkClipboard() {
        if (!CommonConfig.isLoggedIn() || clipboardHandled) {
            return;
        }
        // A scheme link takes priority, and the bargain link is checked only when none is found.
        // Clearing the clipboard after routing keeps the next resume from routing the same link
        // again.
        String textLink = ClipboardHelper.getSchemeFromClipboard();
        if (!TextUtils.isEmpty(textLink)) {
            LinkRouter.route(textLink, "clipboard");
            ClipboardHelper.clearClipboard();
            return;
        }
        String bargainTextLink = ClipboardHelper.getBargainLinkFromClipboard();
        if (!TextUtils.isEmpty(bargainTextLink)) {
            LinkRouter.routeBargainLink(bargainTextLink, "clipboard");
            ClipboardHelper.clearClipboard();
        }
    }

    /**
     * Subclasses override this to append their own segment to getFullUserPath.
     */
    public String getExtraPath() {
        return "";
    }
}
