/*
 * Drives the reader's overlay menu: a root inflated from a stub that holds a top bar, a bottom
 * bar, a settings panel and a listen panel, with one click handler routing taps by view id. Most
 * actions go to the MenuCallback supplied by the host. The visual choices (font size, line
 * spacing, theme, flip mode, voice, speed, brightness, night mode) are persisted through
 * PreferenceUtils, so showMenu can reload them each time the menu opens. showMenu fades the bars
 * in and hideMenu fades them out, and both return at once while the animating flag is set by a
 * running fade. The listenStopped flag is cleared by showListenPanel and set again by the stop
 * button, and it changes how hideMenu treats the listen panel. Two static helpers share a static
 * decor view to switch the system bars between night and day styles, and release clears that view
 * together with the activity and the TTS callback.
 */
package com.welvodor.breader.bookview.view.menuView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.colossus.common.CommonLib;
import com.colossus.common.utils.CommonUtils;
import com.colossus.common.utils.PreferenceUtils;
import com.colossus.common.view.dialog.CustomProgressDialog;
import com.colossus.common.view.dialog.CustomTextViewDialog;
import com.welvodor.breader.bookview.R;
import com.welvodor.breader.bookview.theme.ThemeUtils;
import com.welvodor.breader.bookview.view.BKBookViewActivity;
import com.welvodor.breader.bookview.view.bookView.BookAdHelper;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigManager;
import com.welvodor.breader.commonlib.external.AppConfigManager;
import com.welvodor.breader.commonlib.model.read.BookInfo;
import com.welvodor.breader.commonlib.router.LinkRouter;
import com.welvodor.breader.commonlib.tracking.PageTracker;
import com.welvodor.breader.commonlib.utils.TtsResourceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

/**
 * Registered as the click listener for the root, the bar buttons, the font, flip, spacing and
 * theme buttons and the three popup entries, so all of those taps end in onClick; the listen
 * panel's own buttons use separate listeners.
 */
public class MenuView implements View.OnClickListener {
    protected Activity activity;
    protected View rootView;
    private MenuCallback menuCallback;
    private LinearLayout topLayout;
    private LinearLayout bottomLayout;
    private LinearLayout settingLayout;
    private LinearLayout listenLayout;
    private View moreTextView;
    private PopupWindow popupWindow;
    private View popupView;
    /**
     * Index into ReadSettingConfig.fontSizes; 5 matches the default used when KeyFontSizeIndex is
     * read, and the font buttons move it one step at a time.
     */
    private int fontSizeIndex = 5;
    /**
     * Index into ReadSettingConfig.lineSpaces for the large, middle or small button (0, 1, 2); a
     * tap changes it only after onFontLayoutChange accepts the new value.
     */
    private int lineSpaceIndex = 1;
    private final int fixedCount = 3;
    private TextView fontSizeText;
    /**
     * Created when the TTS download starts, and dismissed either by the TTS result callback or by
     * release.
     */
    private CustomProgressDialog progressDialog;
    private ImageButton playButton;
    /**
     * Mirrors the stored SettingThemeNight flag; the brightness controls read it to choose between
     * the day and night values. It is refreshed in showMenu and setTheme.
     */
    private boolean nightMode = false;
    /**
     * True from the first frame of a fade until its end; showMenu and hideMenu return at once
     * while it is set.
     */
    private boolean animating;
    /**
     * True while no listen session is open; showListenPanel clears it and the stop button sets it
     * again before hiding the menu.
     */
    private boolean listenStopped = true;
    /**
     * Book progress in percent, from 0 to 100, as last bound by bindProgressBar; jumpToProgress
     * restores the seek bar and label from it.
     */
    private float progressValue;
    /**
     * Position read from BookInfo each time showMenu opens the bars, and passed back through
     * onJumpBack so the reader can return there after dragging the seek bar.
     */
    private int chapterNum;
    private int elementNum;
    private int elementOffset;
    private Button flip1Button;
    private Button flip2Button;
    private View buyButton;
    private View buyView;
    /**
     * Kept in a field while it is registered with TtsResourceManager; release removes the
     * manager's reference to it.
     */
    private TtsResourceManager.TtsResultCallback ttsResultCallback;
    private View moreButton;
    private View listenButton;

    /**
     * The ViewStub is replaced by its layout when inflated, so this works once per activity
     * layout; bindViews then wires the inflated tree.
     */
    public MenuView(Activity activity, MenuCallback menuCallback) {
        this.activity = activity;
        this.menuCallback = menuCallback;
        rootView = ((ViewStub) activity.findViewById(R.id.fy_menu_view)).inflate();
        bindViews();
    }

    public boolean isListenStopped() {
        return listenStopped;
    }

    /**
     * Applies the theme to the whole menu tree and registers this object for every clickable menu
     * view; a tap on the root itself closes the menu.
     */
    private void bindViews() {
        adjustLayout(rootView);

        rootView.findViewById(R.id.fy_menu_root_view).setOnClickListener(this);

        topLayout = rootView.findViewById(R.id.ly_menu_top_view);
        bottomLayout = rootView.findViewById(R.id.fy_menu_bottom_view);
        settingLayout = rootView.findViewById(R.id.fy_menu_setting_view);
        listenLayout = rootView.findViewById(R.id.fy_menu_listen_view);
        fontSizeText = rootView.findViewById(R.id.fy_menu_bottom_view_tv_font_size);

        // The buy button and its surrounding view are always shown or hidden together by
        // setBuyVisible.
        buyButton = rootView.findViewById(R.id.fy_menu_top_view_btn_buy);
        buyView = rootView.findViewById(R.id.fy_menu_top_view_buy);
        buyButton.setOnClickListener(this);

        rootView.findViewById(R.id.fy_menu_top_view_btn_detail).setOnClickListener(this);

        // The text view below is the anchor the more popup drops down from.
        moreButton = rootView.findViewById(R.id.fy_menu_top_view_btn_more);
        moreTextView = rootView.findViewById(R.id.fy_menu_top_view_btn_more_tv);
        moreButton.setOnClickListener(this);

        rootView.findViewById(R.id.fy_menu_top_view_btn_back).setOnClickListener(this);

        listenButton = rootView.findViewById(R.id.fy_menu_top_view_btn_listen);
        listenButton.setOnClickListener(this);
        rootView.findViewById(R.id.fy_menu_top_view_btn_listen_iv).setOnClickListener(this);

        rootView.findViewById(R.id.fy_menu_jump_percent_ib_rollback).setOnClickListener(this);
        rootView.findViewById(R.id.fy_menu_bottom_view_ib_pre_chapter).setOnClickListener(this);
        rootView.findViewById(R.id.fy_menu_bottom_view_ib_next_chapter).setOnClickListener(this);
        rootView.findViewById(R.id.fy_menu_bottom_view_ib_menu).setOnClickListener(this);
        rootView.findViewById(R.id.fy_menu_bottom_view_ib_menu_tv).setOnClickListener(this);
        rootView.findViewById(R.id.fy_menu_bottom_view_ib_night).setOnClickListener(this);
        rootView.findViewById(R.id.fy_menu_bottom_view_ib_setting).setOnClickListener(this);
        rootView.findViewById(R.id.fy_menu_bottom_view_ib_setting_tv).setOnClickListener(this);
        rootView.findViewById(R.id.iv_book_view_feedback).setOnClickListener(this);

        rootView.findViewById(R.id.fy_menu_bottom_view_btn_font_dec).setOnClickListener(this);
        rootView.findViewById(R.id.fy_menu_bottom_view_btn_font_inc).setOnClickListener(this);
        rootView.findViewById(R.id.fy_menu_bottom_view_btn_flip1).setOnClickListener(this);
        rootView.findViewById(R.id.fy_menu_bottom_view_btn_flip2).setOnClickListener(this);

        rootView.findViewById(R.id.fy_menu_bottom_view_ib_large).setOnClickListener(this);
        rootView.findViewById(R.id.fy_menu_bottom_view_ib_mid).setOnClickListener(this);
        rootView.findViewById(R.id.fy_menu_bottom_view_ib_small).setOnClickListener(this);
        rootView.findViewById(R.id.fy_menu_bottom_view_ib_theme1).setOnClickListener(this);
        rootView.findViewById(R.id.fy_menu_bottom_view_ib_theme2).setOnClickListener(this);
        rootView.findViewById(R.id.fy_menu_bottom_view_ib_theme3).setOnClickListener(this);
        rootView.findViewById(R.id.fy_menu_bottom_view_ib_theme4).setOnClickListener(this);
        rootView.findViewById(R.id.fy_menu_bottom_view_ib_theme5).setOnClickListener(this);
    }

    /**
     * ThemeUtils receives the activity before applyTheme walks the view tree.
     */
    private void adjustLayout(View view) {
        ThemeUtils.setActivity(activity);
        ThemeUtils.applyTheme(view);
    }

    @Override
    public void onClick(View v) {
        // Each branch handles one button, or an icon and label pair that share one behaviour.
        int i = v.getId();
        if (i == R.id.fy_menu_root_view) {
            hideMenu();
        } else if (i == R.id.fy_menu_top_view_btn_detail) {
            // Detail, back and buy ignore taps unless the top bar is VISIBLE, so taps while it is
            // INVISIBLE after hideMenu, or GONE in listen mode, do nothing.
            if (topLayout.getVisibility() != View.VISIBLE)
                return;
            menuCallback.onDetailClick();
        } else if (i == R.id.fy_menu_top_view_btn_more) {
            showMorePopup();
        } else if (i == R.id.fy_menu_top_view_btn_back) {
            if (topLayout.getVisibility() != View.VISIBLE)
                return;
            menuCallback.onBackClick();
        } else if (i == R.id.fy_menu_top_view_btn_buy) {
            if (topLayout.getVisibility() != View.VISIBLE)
                return;
            menuCallback.onBuyClick();
        } else if (i == R.id.fy_menu_top_view_btn_listen || i == R.id.fy_menu_top_view_btn_listen_iv) {
            // Listening depends on the app config flag. When it is on, the TTS resources must be
            // ready before the panel opens; when it is off, a membership prompt is shown instead.
            if (AppConfigManager.getInstance().isVipListenBookEnabled()){
                if (TtsResourceManager.getInstance().areResourcesReady()) {
                    showListenPanel(false, false);
                } else {
                    // The callback is registered before the download check, so a download that is
                    // already running still opens the panel when it succeeds; any progress dialog
                    // made by the confirm button is closed first.
                    ttsResultCallback = new TtsResourceManager.TtsResultCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            if (success) {
                                showListenPanel(false, false);
                            } else {
                                CommonUtils.showToast("听书模块加载失败\n请检查网络后重试", true);
                            }
                        }
                    };
                    TtsResourceManager.getInstance().setCallback(ttsResultCallback);
                    // While a download is running only a toast is shown and the method returns, so
                    // this tap is not counted below.
                    if (TtsResourceManager.getInstance().isDownloading()) {
                        CommonUtils.showToast("听书功能即将加载完成", false);
                        return;
                    }
                    final CustomTextViewDialog dialog = new CustomTextViewDialog(activity);
                    dialog.setMessage("首次听书需要缓存\n将消耗约5MB流量");
                    dialog.setConfirmButton("立即缓存", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Starts the download and creates the progress dialog that the
                            // registered callback later dismisses, on success or on failure.
                            TtsResourceManager.getInstance().startDownload();
                            progressDialog = new CustomProgressDialog(activity,
                                    "正在加载听书模块，请稍后", false, null);
                        }
                    });
                    dialog.setCancelButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }else {
                // Returns with no dialog and no tap count once release has cleared the activity.
                if (activity == null) return;
                final CustomTextViewDialog dialog = new CustomTextViewDialog(activity);
                dialog.setNightStyle(ThemeUtils.isNightMode());
                dialog.setMessage("听书是会员独享功能哦~\n快成为会员享受权益吧！");
                dialog.setCancelButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        PageTracker.onEvent(CommonLib.appContext, "LISTEN_BOOK_DIALOG_CANCEL_COUNT");
                    }
                });
                dialog.setNightStyle(ThemeUtils.isNightMode());
                dialog.setConfirmButton("成为会员", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (activity != null){
                            // Opens the membership screen, passing 2000 as the request code.
                            LinkRouter.startVipActivity(activity, 2000);
                        }
                        PageTracker.onEvent(CommonLib.appContext, "LISTEN_BOOK_DIALOG_CERTAION_COUNT");
                    }
                });
                dialog.show();
            }
            // Counted on every listen tap that gets past the returns above.
            PageTracker.onEvent(CommonLib.appContext, "LISTEN_BOOK_BTN_COUNT");
        } else if (i == R.id.fy_menu_top_view_btn_comment) {
            // These three ids exist only in the popup layout, so initPopupWindow has already
            // created popupWindow before they can be tapped; each action closes the popup after
            // forwarding.
            menuCallback.onCommentClick();
            popupWindow.dismiss();
        } else if (i == R.id.fy_menu_top_view_btn_shang) {
            menuCallback.onRewardClick();
            popupWindow.dismiss();
        } else if (i == R.id.fy_menu_top_view_btn_share) {
            menuCallback.onShareClick();
            popupWindow.dismiss();
        } else if (i == R.id.fy_menu_jump_percent_ib_rollback) {
            // Returns to the position captured when the menu opened.
            jumpToProgress();
        } else if (i == R.id.fy_menu_bottom_view_ib_pre_chapter) {
            menuCallback.onPreChapter();
        } else if (i == R.id.fy_menu_bottom_view_ib_next_chapter) {
            menuCallback.onNextChapter();
        } else if (i == R.id.fy_menu_bottom_view_ib_menu || i == R.id.fy_menu_bottom_view_ib_menu_tv) {
            menuCallback.onCatalogClick();
        } else if (i == R.id.fy_menu_bottom_view_ib_night) {
            // v is the night button itself, so its icon can be swapped in place.
            toggleNightMode((ImageButton) v);
        } else if (i == R.id.fy_menu_bottom_view_ib_setting || i == R.id.fy_menu_bottom_view_ib_setting_tv) {
            showSettingPanel();
        } else if (i == R.id.fy_menu_bottom_view_btn_font_dec) {
            decreaseFontSize();
        } else if (i == R.id.fy_menu_bottom_view_btn_font_inc) {
            increaseFontSize();
        } else if (i == R.id.fy_menu_bottom_view_btn_flip1) {
            // Flip mode 0 is stored and forwarded, then both flip buttons are restyled so the
            // chosen one gets the selected background and text colour; the night check reads the
            // stored flag, not the nightMode field.
            PreferenceUtils.put("KeyFlipPageMode", 0);
            menuCallback.onFlipModeChange(0);
            flip1Button = rootView.findViewById(R.id.fy_menu_bottom_view_btn_flip1);
            flip2Button = rootView.findViewById(R.id.fy_menu_bottom_view_btn_flip2);
            if (PreferenceUtils.get("SettingThemeNight", false)) {
                flip1Button.setTextColor(CommonLib.appContext.getResources().getColor(R.color.main_theme_color_night));
                flip2Button.setTextColor(CommonLib.appContext.getResources().getColor(R.color.bk_text_color_night));
                flip1Button.setBackgroundResource(R.drawable.bk_shape_flippage_btn_bg_select_night);
                flip2Button.setBackgroundResource(R.drawable.setting_btn_bg_selector_night);
            } else {
                flip1Button.setTextColor(0xFFF34934);
                flip1Button.setBackgroundResource(R.drawable.bk_shape_flippage_btn_bg_select);
                flip2Button.setTextColor(0xFF666666);
                flip2Button.setBackgroundResource(R.drawable.setting_btn_bg_selector);
            }
        } else if (i == R.id.fy_menu_bottom_view_btn_flip2) {
            // Mirror of the branch above for mode 1, with the two buttons' styles swapped.
            PreferenceUtils.put("KeyFlipPageMode", 1);
            menuCallback.onFlipModeChange(1);
            flip1Button = rootView.findViewById(R.id.fy_menu_bottom_view_btn_flip1);
            flip2Button = rootView.findViewById(R.id.fy_menu_bottom_view_btn_flip2);
            if (PreferenceUtils.get("SettingThemeNight", false)) {
                flip2Button.setTextColor(CommonLib.appContext.getResources().getColor(R.color.main_theme_color_night));
                flip1Button.setTextColor(CommonLib.appContext.getResources().getColor(R.color.bk_text_color_night));
                flip2Button.setBackgroundResource(R.drawable.bk_shape_flippage_btn_bg_select_night);
                flip1Button.setBackgroundResource(R.drawable.setting_btn_bg_selector_night);
            } else {
                flip1Button.setTextColor(0xFF666666);
                flip1Button.setBackgroundResource(R.drawable.setting_btn_bg_selector);
                flip2Button.setTextColor(0xFFF34934);
                flip2Button.setBackgroundResource(R.drawable.bk_shape_flippage_btn_bg_select);
            }
        } else if (i == R.id.fy_menu_bottom_view_ib_large) {
            // The spacing buttons map to indices 0, 1 and 2; a tap on the current one returns
            // early inside setLineSpace.
            setLineSpace(0, true);
        } else if (i == R.id.fy_menu_bottom_view_ib_mid) {
            setLineSpace(1, true);
        } else if (i == R.id.fy_menu_bottom_view_ib_small) {
            setLineSpace(2, true);
        } else if (i == R.id.fy_menu_bottom_view_ib_theme1) {
            // Each day theme first turns ad night mode off when global ads are available, then
            // applies and persists theme number 1 to 5.
            refreshAdState();
            setTheme(1, true);
        } else if (i == R.id.fy_menu_bottom_view_ib_theme2) {
            refreshAdState();
            setTheme(2, true);
        } else if (i == R.id.fy_menu_bottom_view_ib_theme3) {
            refreshAdState();
            setTheme(3, true);
        } else if (i == R.id.fy_menu_bottom_view_ib_theme4) {
            refreshAdState();
            setTheme(4, true);
        } else if (i == R.id.fy_menu_bottom_view_ib_theme5) {
            refreshAdState();
            setTheme(5, true);
        } else if (i == R.id.iv_book_view_feedback) {
            // Feedback is forwarded only while the bottom bar is VISIBLE.
            if (menuCallback == null) {
                return;
            }
            if (bottomLayout.getVisibility() != View.VISIBLE) {
                return;
            }
            menuCallback.onFeedbackClick();
        }
    }

    /**
     * Touches the ad helper only when global ads are available.
     */
    private void refreshAdState() {
        if (AdConfigManager.isGlobalAdAvailable()) {
            BookAdHelper.setAdNightMode(false);
        }
    }

    public boolean isRootVisible() {
        return rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * Ignored while a fade runs. During playback it opens the listen panel at once, passing the
     * paused state for the play icon, and skips the normal menu. Otherwise it records the
     * position, shows the status bar and root, styles the system bars, fades both bars in, and
     * then reloads progress, spacing, font size, theme and the buy controls from BookInfo and the
     * preferences.
     */
    public void showMenu(BookInfo bookInfo, boolean isPlaying, boolean isPaused) {
        if (animating) {
            return;
        }
        if (isPlaying) {
            showListenPanel(isPaused, true);
            return;
        }
        chapterNum = bookInfo.getChapterNum();
        elementNum = bookInfo.getElementNum();
        elementOffset = bookInfo.getElementOffset();
        CommonUtils.setStatusBarVisible(activity, true);
        rootView.setVisibility(View.VISIBLE);

        // 魅族手机，设置systemUI字体颜色
        try {
            // Reads a vendor flag constant and a vendor flags field of WindowManager.LayoutParams
            // by reflection, and ORs the bit into the window attributes; where the fields do not
            // exist, getDeclaredField throws and the catch only logs it.
            Window window = activity.getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                value |= bit;
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 小米手机，设置状态栏字体颜色
        try {
            // Loads a vendor LayoutParams class and calls a vendor setExtraFlags(int, int) method
            // on the window with 0 and the dark-mode flag; on other systems Class.forName or
            // getMethod throws and the catch only logs it.
            Class<?> windowClass = activity.getWindow().getClass();
            Class<?> layoutParamsClass = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int darkModeFlag = layoutParamsClass.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParamsClass);
            Method setExtraFlags = windowClass.getMethod("setExtraFlags", int.class, int.class);
            setExtraFlags.invoke(activity.getWindow(), 0, darkModeFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // From API 23 the status bar is drawn black and the system UI flags are reset to 0, which
        // also clears the low-profile flag that applyNightStatusBar may have set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(android.R.color.black));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        // One Animation instance runs on both bars, so its single listener sets animating when the
        // fade starts and clears it at the end; the bars become VISIBLE as the fade begins.
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.bk_anim_alpha_enter);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
                topLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }
        });
        topLayout.startAnimation(animation);
        bottomLayout.startAnimation(animation);

        // This float local shadows the chapterNum field. For example, chapter 3 of 12 gives 100 *
        // (3 / 12) = 25.0, chapter 1 or below gives 0, chapter 15 of 12 is capped at 100, and a
        // total of 0 or less gives 0.
        float chapterNum = bookInfo.getChapterNum();
        float chapterTotalNum = bookInfo.getChapterTotalNum();
        float progress;
        if (chapterNum <= 1) {
            progress = 0;
        } else if (chapterNum > chapterTotalNum && chapterTotalNum > 0) {
            progress = 100;
        } else if (chapterNum > 0 && chapterTotalNum > 0) {
            progress = 100 * (chapterNum / chapterTotalNum);
        } else {
            progress = 0;
        }
        bindProgressBar(progress);

        // Spacing is redrawn with needRefresh false, so opening the menu does not call
        // onFontLayoutChange.
        lineSpaceIndex = PreferenceUtils.get("KeyLineSpaceIndex", 1);
        setLineSpace(lineSpaceIndex, false);
        fontSizeIndex = PreferenceUtils.get("KeyFontSizeIndex", 5);
        // Only the size label is set here; the index itself was restored from the preferences just
        // above.
        fontSizeText.setText(String.valueOf(ReadSettingConfig.fontSizes[fontSizeIndex]));

        // Night mode shows the light icon and selects theme 0, which highlights no theme button;
        // day mode reapplies the stored theme, defaulting to 2. needRefresh is false, so neither
        // the preferences nor the callback are touched.
        nightMode = PreferenceUtils.get("SettingThemeNight", false);
        ImageButton imageButton = rootView.findViewById(R.id.fy_menu_bottom_view_ib_night);
        if (nightMode) {
            imageButton.setImageResource(R.mipmap.bk_arraw_light);
            setTheme(0, false);
            ThemeUtils.applyNightSkin();
        } else {
            imageButton.setImageResource(R.mipmap.bk_arraw_night);
            setTheme(PreferenceUtils.get("KeyThemeIndex", 2), false);
            ThemeUtils.applyDaySkin();
        }
        ThemeUtils.refreshMenuView(rootView);
        // Free books hide the buy controls.
        setBuyVisible(bookInfo.isFree());
    }

    /**
     * true hides both buy views and false shows them; showMenu passes BookInfo.isFree().
     */
    public void setBuyVisible(boolean isVisible) {
        buyButton.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        buyView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Ignored while a fade runs, and always hides the settings panel. With a listen session open
     * it flips the listen panel's visibility, so repeated calls alternate between showing and
     * hiding it; with no session it hides the panel. Bars that are VISIBLE fade out, and the root
     * becomes INVISIBLE when the fade ends.
     */
    public void hideMenu() {
        if (animating) {
            return;
        }
        CommonUtils.setStatusBarVisible(activity, false);

        settingLayout.setVisibility(View.INVISIBLE);
        if (!listenStopped) {
            if (listenLayout.getVisibility() == View.VISIBLE) {
                listenLayout.setVisibility(View.INVISIBLE);
            } else {
                listenLayout.setVisibility(View.VISIBLE);
            }
        } else {
            listenLayout.setVisibility(View.INVISIBLE);
        }

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.bk_anim_alpha_exit);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                topLayout.setVisibility(View.INVISIBLE);
                bottomLayout.setVisibility(View.INVISIBLE);
                rootView.setVisibility(View.INVISIBLE);
                animating = false;
            }
        });
        // With a session open and both bars already hidden, no fade runs and the root stays
        // VISIBLE, so the listen panel stays on screen.
        if (topLayout.getVisibility() == View.VISIBLE) {
            topLayout.startAnimation(animation);
        } else if (listenStopped) {
            rootView.setVisibility(View.INVISIBLE);
        }
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            bottomLayout.startAnimation(animation);
        } else if (listenStopped) {
            rootView.setVisibility(View.INVISIBLE);
        }
        // Posted on settingLayout so it runs on the UI thread after 300 ms; applyNightStatusBar
        // does nothing unless night mode is stored.
        settingLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                applyNightStatusBar(activity);
            }
        }, 300L);
    }

    /**
     * Puts the seek bar and label back to the percentage saved by bindProgressBar (25.0 gives
     * progress 2500 and the label 25.00%), then asks the host to jump to the saved chapter,
     * element and offset.
     */
    private void jumpToProgress() {
        SeekBar seekBar = rootView.findViewById(R.id.fy_menu_bottom_view_sb_jump);
        seekBar.setProgress((int) (progressValue * 100));
        TextView valueTextView = rootView.findViewById(R.id.fy_menu_jump_percent_tv);
        valueTextView.setText(new DecimalFormat("0.00").format(progressValue) + "%");
        menuCallback.onJumpBack(chapterNum, elementNum, elementOffset);
    }

    /**
     * progress is a percent and the seek bar works in hundredths of a percent, so 37.5 becomes
     * 3750. Only onStopTrackingTouch reports a jump, dividing by 100f again; onProgressChanged
     * only rewrites the label during a drag.
     */
    private void bindProgressBar(float progress) {
        progressValue = progress;
        final SeekBar seekBar = rootView.findViewById(R.id.fy_menu_bottom_view_sb_jump);
        final TextView valueTextView = rootView.findViewById(R.id.fy_menu_jump_percent_tv);
        seekBar.setProgress((int) (progress * 100));
        valueTextView.setText(new DecimalFormat("0.00").format(progress) + "%");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                menuCallback.onJumpProgress(seekBar.getProgress() / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                valueTextView.setText(new DecimalFormat("0.00").format(seekBar.getProgress() / 100f) + "%");
            }
        });
    }

    /**
     * Uses the same scaling as bindProgressBar but leaves progressValue unchanged, so a later
     * rollback still shows the value captured when the menu opened.
     */
    public void updateProgress(float progress) {
        SeekBar progressBar = rootView.findViewById(R.id.fy_menu_bottom_view_sb_jump);
        TextView progressTextView = rootView.findViewById(R.id.fy_menu_jump_percent_tv);
        progressBar.setProgress((int) (progress * 100));
        progressTextView.setText(new DecimalFormat("0.00").format(progress) + "%");
    }

    /**
     * Chooses the direction from the stored night flag, not the nightMode field. Going to day
     * restores the stored theme index (default 2) and resets the system bar flags; going to night
     * applies theme 0 and the night status bar. Both directions set ad night mode when ads are
     * available, and redraw the spacing icons after the skin change so they use the matching
     * drawables.
     */
    private void toggleNightMode(ImageButton imageButton) {
        if (PreferenceUtils.get("SettingThemeNight", false)) {
            imageButton.setImageResource(R.mipmap.bk_arraw_night);
            if (AdConfigManager.isGlobalAdAvailable()) {
                BookAdHelper.setAdNightMode(false);
            }
            setTheme(PreferenceUtils.get("KeyThemeIndex", 2), true);
            ThemeUtils.applyDaySkin();
            ((BKBookViewActivity) activity).setNightTheme(false);
            ThemeUtils.refreshMenuView(rootView);
            setLineSpace(lineSpaceIndex, false);
            restoreStatusBar(activity);
        } else {
            imageButton.setImageResource(R.mipmap.bk_arraw_light);
            if (AdConfigManager.isGlobalAdAvailable()) {
                BookAdHelper.setAdNightMode(true);
            }
            // setTheme(0, true) calls applyDaySkin itself, so applyNightSkin has to come after it
            // for the night skin to remain.
            setTheme(0, true);
            ThemeUtils.applyNightSkin();
            ((BKBookViewActivity) activity).setNightTheme(true);
            ThemeUtils.refreshMenuView(rootView);
            setLineSpace(lineSpaceIndex, false);
            applyNightStatusBar(activity);
        }
    }

    /**
     * immediate is true when entered from showMenu during playback: the root is shown at once without
     * animating the bars. Every call re-binds all the listen listeners and reloads speed and voice
     * from preferences.
     */
    private void showListenPanel(boolean paused, boolean immediate) {
        // The host is told first, then listenStopped is cleared so that hideMenu toggles the
        // listen panel instead of hiding it.
        menuCallback.onListenStart();

        listenStopped = false;

        CommonUtils.setStatusBarVisible(activity, false);
        if (immediate) {
            settingLayout.setVisibility(View.INVISIBLE);
            listenLayout.setVisibility(View.INVISIBLE);
            rootView.setVisibility(View.VISIBLE);
        } else {
            // Fades both bars out; when the fade ends the top bar is GONE and the bottom bar
            // INVISIBLE, so detail, back and buy then ignore taps.
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.bk_anim_alpha_exit);
            animation.setFillAfter(false);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    topLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.INVISIBLE);
                }
            });
            topLayout.startAnimation(animation);
            bottomLayout.startAnimation(animation);
        }

        listenLayout.setVisibility(View.VISIBLE);

        final SeekBar seekBar = rootView.findViewById(R.id.fy_menu_bottom_view_sb_listen);
        // The stored speed is shown at ten seek steps per unit, so a stored 3 becomes progress 30.
        seekBar.setProgress(PreferenceUtils.get("ListenSpeedValue", 3) * 10);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                // Integer division drops partial steps, so progress 47 becomes speed 4; it is sent
                // to the host as the string "4" and saved, and the play icon switches to pause.
                int speedValue = seekBar.getProgress() / 10;
                menuCallback.onListenSpeedChange(speedValue + "");
                PreferenceUtils.put("ListenSpeedValue", speedValue);
                playButton.setImageResource(R.mipmap.bk_icon_pause);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        // The main voice button selects voice 3, and the other two select 0 and 1.
        rootView.findViewById(R.id.fy_menu_listen_view_btn_voice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectVoice(3, true);
            }
        });
        rootView.findViewById(R.id.fy_menu_listen_view_btn_voice0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectVoice(0, true);
            }
        });
        rootView.findViewById(R.id.fy_menu_listen_view_btn_voice1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectVoice(1, true);
            }
        });
        // The saved voice is restored with save false, so playButton, which is assigned just
        // below, is not used on this pass.
        selectVoice(PreferenceUtils.get("ListenVoiceValue", 3), false);

        playButton = rootView.findViewById(R.id.fy_menu_listen_view_ib_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true result from the host shows the play icon, and false shows the pause icon.
                if (menuCallback.onPlayPauseClick()) {
                    playButton.setImageResource(R.mipmap.bk_icon_play);
                } else {
                    playButton.setImageResource(R.mipmap.bk_icon_pause);
                }
            }
        });
        // paused comes from showMenu; it is false when the listen button opens the panel.
        if (paused) {
            playButton.setImageResource(R.mipmap.bk_icon_play);
        } else {
            playButton.setImageResource(R.mipmap.bk_icon_pause);
        }

        rootView.findViewById(R.id.fy_menu_listen_view_ib_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listenStopped is set before hideMenu so the listen panel is hidden rather than
                // toggled.
                menuCallback.onListenStop();
                listenStopped = true;
                hideMenu();
            }
        });
    }

    /**
     * Clears all three voice buttons, then highlights the one for voice 0, 1 or 3; any other value
     * leaves none highlighted. With save true the choice goes to the host as a string, is stored,
     * and sets the play icon to pause, so playButton must already be assigned.
     */
    private void selectVoice(int voice, boolean save) {
        Button v0 = rootView.findViewById(R.id.fy_menu_listen_view_btn_voice0);
        Button v1 = rootView.findViewById(R.id.fy_menu_listen_view_btn_voice1);
        Button vs = rootView.findViewById(R.id.fy_menu_listen_view_btn_voice);
        ThemeUtils.resetVoiceButtons(v0, v1, vs);
        switch (voice) {
            case 0:
                ThemeUtils.selectVoiceButton(0, v0, v1, vs);
                break;
            case 1:
                ThemeUtils.selectVoiceButton(1, v0, v1, vs);
                break;
            case 3:
                ThemeUtils.selectVoiceButton(3, v0, v1, vs);
                break;
        }
        if (save) {
            menuCallback.onListenVoiceChange(voice + "");
            PreferenceUtils.put("ListenVoiceValue", voice);
            playButton.setImageResource(R.mipmap.bk_icon_pause);
        }
    }

    /**
     * Hides the status bar, notifies the host, fades both bars to INVISIBLE, shows the settings
     * panel at once, and refreshes its theme and brightness controls.
     */
    private void showSettingPanel() {
        CommonUtils.setStatusBarVisible(activity, false);

        menuCallback.onSettingClick();

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.bk_anim_alpha_exit);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                topLayout.setVisibility(View.INVISIBLE);
                bottomLayout.setVisibility(View.INVISIBLE);
            }
        });
        topLayout.startAnimation(animation);
        bottomLayout.startAnimation(animation);
        settingLayout.setVisibility(View.VISIBLE);

        ThemeUtils.refreshSettingView(rootView);

        initLightSettings();
    }

    /**
     * Day and night keep separate brightness values: day defaults to the system brightness and
     * night to 10. Dragging switches system brightness off and applies each position live, but the
     * value is saved only when the drag ends, under the key for the current nightMode.
     */
    private void initLightSettings() {
        final SeekBar seekBar = rootView.findViewById(R.id.fy_menu_bottom_view_sb_light);
        final CheckBox checkBox = rootView.findViewById(R.id.fy_menu_bottom_view_cb_system_light);
        int lightValue = PreferenceUtils.get("SettingLightValue", CommonUtils.getSystemBrightness());
        int lightNightValue = PreferenceUtils.get("SettingNightLightValue", 10);
        boolean isSystemLight = PreferenceUtils.get("KeySystemLight", true);

        if (nightMode) {
            seekBar.setProgress(lightNightValue);
        } else {
            seekBar.setProgress(lightValue);
        }
        checkBox.setChecked(isSystemLight);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.put("KeySystemLight", isChecked);
                // Switching system brightness back on hands control to the system; switching it
                // off reapplies the stored value for the current mode.
                if (isChecked) {
                    CommonUtils.useSystemBrightness(activity);
                } else {
                    if (nightMode) {
                        CommonUtils.setBrightness(activity, PreferenceUtils.get("SettingNightLightValue", 10));
                    } else {
                        CommonUtils.setBrightness(activity, PreferenceUtils.get("SettingLightValue", CommonUtils.getSystemBrightness()));
                    }
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                if (nightMode) {
                    PreferenceUtils.put("SettingNightLightValue", progress);
                } else {
                    PreferenceUtils.put("SettingLightValue", progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // When the box was checked, unchecking it here also runs its listener, which
                // applies the stored value before the drag changes it.
                PreferenceUtils.put("KeySystemLight", false);
                checkBox.setChecked(false);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                CommonUtils.setBrightness(activity, seekBar.getProgress());
            }
        });
    }

    /**
     * Moves one step down. At index 0 the step is undone without calling the host. Otherwise the
     * host is asked to lay out the new size with the current spacing; if it accepts, the label and
     * both size preferences are saved, and if it refuses, the index steps back. For example index
     * 5 becomes 4 and stays only when onFontLayoutChange returns true.
     */
    private void decreaseFontSize() {
        fontSizeIndex--;
        if (fontSizeIndex < 0) {
            fontSizeIndex = 0;
        } else {
            if (menuCallback.onFontLayoutChange(ReadSettingConfig.fontSizes[fontSizeIndex], ReadSettingConfig.lineSpaces[lineSpaceIndex], lineSpaceIndex)) {
                fontSizeText.setText(String.valueOf(ReadSettingConfig.fontSizes[fontSizeIndex]));
                PreferenceUtils.put("KEY_FONT_SIZE_SCALE", ReadSettingConfig.fontSizes[fontSizeIndex]);
                PreferenceUtils.put("KeyFontSizeIndex", fontSizeIndex);
            } else {
                fontSizeIndex++;
            }
        }
    }

    /**
     * Same as decreaseFontSize but upward; at the last entry of fontSizes the index is held there
     * and the host is not called.
     */
    private void increaseFontSize() {
        fontSizeIndex++;
        if (fontSizeIndex >= ReadSettingConfig.fontSizes.length) {
            fontSizeIndex = ReadSettingConfig.fontSizes.length - 1;
        } else {
            if (menuCallback.onFontLayoutChange(ReadSettingConfig.fontSizes[fontSizeIndex], ReadSettingConfig.lineSpaces[lineSpaceIndex], lineSpaceIndex)) {
                fontSizeText.setText(String.valueOf(ReadSettingConfig.fontSizes[fontSizeIndex]));
                PreferenceUtils.put("KEY_FONT_SIZE_SCALE", ReadSettingConfig.fontSizes[fontSizeIndex]);
                PreferenceUtils.put("KeyFontSizeIndex", fontSizeIndex);
            } else {
                fontSizeIndex--;
            }
        }
    }

    /**
     * Highlights the button for index 0, 1 or 2 using the night or day drawables. With needRefresh
     * false it only redraws. With needRefresh true a tap on the current spacing returns at once;
     * otherwise the host is asked to lay out again, and on acceptance the index and spacing are
     * saved, while on refusal the buttons are redrawn for the previous index.
     */
    private void setLineSpace(int index, boolean needRefresh) {
        if (lineSpaceIndex == index && needRefresh) {
            return;
        }
        ImageButton ibLarge = rootView.findViewById(R.id.fy_menu_bottom_view_ib_large);
        ImageButton ibMid = rootView.findViewById(R.id.fy_menu_bottom_view_ib_mid);
        ImageButton ibSmall = rootView.findViewById(R.id.fy_menu_bottom_view_ib_small);
        ibLarge.setSelected(false);
        ibMid.setSelected(false);
        ibSmall.setSelected(false);
        switch (index) {
            case 0:
                if (ThemeUtils.isNightMode()) {
                    ibLarge.setImageResource(R.drawable.setting_line_large_selector_night);
                } else {
                    ibLarge.setImageResource(R.drawable.setting_line_large_selector);
                }
                ibLarge.setSelected(true);
                break;
            case 1:
                if (ThemeUtils.isNightMode()) {
                    ibMid.setImageResource(R.drawable.setting_line_middle_selector_night);
                } else {
                    ibMid.setImageResource(R.drawable.setting_line_middle_selector);
                }
                ibMid.setSelected(true);
                break;
            case 2:
                if (ThemeUtils.isNightMode()) {
                    ibSmall.setImageResource(R.drawable.setting_line_small_selector_night);
                } else {
                    ibSmall.setImageResource(R.drawable.setting_line_small_selector);
                }
                ibSmall.setSelected(true);
                break;
        }
        if (needRefresh) {
            if (menuCallback.onFontLayoutChange(ReadSettingConfig.fontSizes[fontSizeIndex], ReadSettingConfig.lineSpaces[index], index)) {
                lineSpaceIndex = index;
                PreferenceUtils.put("KeyLineSpaceScale", ReadSettingConfig.lineSpaces[index]);
                PreferenceUtils.put("KeyLineSpaceIndex", index);
            } else {
                // Passing needRefresh false here ends the recursion after one level.
                setLineSpace(lineSpaceIndex, false);
            }
        }
    }

    /**
     * Theme 0 is night and 1 to 5 are the day themes. All five buttons are reset first, so theme 0
     * leaves none highlighted. Without needRefresh only the buttons and, for day themes, the
     * activity's night flag change.
     */
    private void setTheme(int theme, boolean needRefresh) {
        ImageButton ibTheme1 = rootView.findViewById(R.id.fy_menu_bottom_view_ib_theme1);
        ImageButton ibTheme2 = rootView.findViewById(R.id.fy_menu_bottom_view_ib_theme2);
        ImageButton ibTheme3 = rootView.findViewById(R.id.fy_menu_bottom_view_ib_theme3);
        ImageButton ibTheme4 = rootView.findViewById(R.id.fy_menu_bottom_view_ib_theme4);
        ImageButton ibTheme5 = rootView.findViewById(R.id.fy_menu_bottom_view_ib_theme5);
        ibTheme1.setBackgroundResource(R.mipmap.bk_theme1);
        ibTheme2.setBackgroundResource(R.mipmap.bk_theme2);
        ibTheme3.setBackgroundResource(R.mipmap.bk_theme3);
        ibTheme4.setBackgroundResource(R.mipmap.bk_theme4);
        ibTheme5.setBackgroundResource(R.mipmap.bk_theme5);

        switch (theme) {
            case 1:
                ((BKBookViewActivity) activity).setNightTheme(false);
                ibTheme1.setBackgroundResource(R.mipmap.bk_theme1h);
                break;
            case 2:
                ((BKBookViewActivity) activity).setNightTheme(false);
                ibTheme2.setBackgroundResource(R.mipmap.bk_theme2h);
                break;
            case 3:
                ((BKBookViewActivity) activity).setNightTheme(false);
                ibTheme3.setBackgroundResource(R.mipmap.bk_theme3h);
                break;
            case 4:
                ((BKBookViewActivity) activity).setNightTheme(false);
                ibTheme4.setBackgroundResource(R.mipmap.bk_theme4h);
                break;
            case 5:
                ((BKBookViewActivity) activity).setNightTheme(false);
                ibTheme5.setBackgroundResource(R.mipmap.bk_theme5h);
                break;
        }

        if (needRefresh) {
            // Colours are read from ReadSettingConfig arrays indexed by theme, so theme has to be
            // within their range.
            PreferenceUtils.put("KeyFontColor", ReadSettingConfig.fontColors[theme]);
            PreferenceUtils.put("KeyBgColor", ReadSettingConfig.bgColors[theme]);

            boolean isSystemLight = PreferenceUtils.get("KeySystemLight", true);

            // Day themes save the index for later restores and clear the night flag, while night
            // saves only the night flag. In both cases brightness follows the system when
            // KeySystemLight is set; otherwise it uses the stored value for that mode, with 10 as
            // the night default.
            if (theme != 0) {
                PreferenceUtils.put("KeyThemeIndex", theme);
                int value = PreferenceUtils.get("SettingLightValue", CommonUtils.getSystemBrightness());
                if (isSystemLight) {
                    CommonUtils.useSystemBrightness(activity);
                } else {
                    CommonUtils.changeBrightness(activity, value);
                }
                nightMode = false;
                PreferenceUtils.put("SettingThemeNight", false);
            } else {
                int value = PreferenceUtils.get("SettingNightLightValue", 10);
                if (isSystemLight) {
                    CommonUtils.useSystemBrightness(activity);
                } else {
                    CommonUtils.changeBrightness(activity, value);
                }
                nightMode = true;
                PreferenceUtils.put("SettingThemeNight", true);
            }
            // isFirstTheme is true only for theme 1.
            boolean isFirstTheme = theme == 1;
            // The spacing icons and menu views are refreshed before the host receives the font
            // colour, background colour, style and theme index.
            setLineSpace(lineSpaceIndex, false);
            ThemeUtils.applyDaySkin();
            ThemeUtils.refreshSettingView(rootView);
            ThemeUtils.refreshMenuView(rootView);
            menuCallback.onThemeChange(isFirstTheme, ReadSettingConfig.fontColors[theme], ReadSettingConfig.bgColors[theme], ReadSettingConfig.themeStyles[theme], theme);
        }
    }

    private void showMorePopup() {
        initPopupWindow();
        popupWindow.showAsDropDown(moreTextView, 0, 0);
    }

    /**
     * The popup is built once and reused; later calls only refresh its theme, so a day or night
     * switch made since the last opening is picked up.
     */
    private void initPopupWindow() {
        if (popupView != null){
            ThemeUtils.refreshPopupView(popupView);
        }
        if (popupWindow != null) {
            return;
        }
        popupView = activity.getLayoutInflater().inflate(R.layout.book_view_popup_window, null);
        ThemeUtils.refreshPopupView(popupView);

        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        popupView.findViewById(R.id.fy_menu_top_view_btn_comment).setOnClickListener(this);
        popupView.findViewById(R.id.fy_menu_top_view_btn_shang).setOnClickListener(this);
        popupView.findViewById(R.id.fy_menu_top_view_btn_share).setOnClickListener(this);
    }

    /**
     * The TTS callback is cleared, so the shared manager no longer holds this menu.
     */
    public void release() {
        // Once the activity is null, the listen button's membership path returns early. decorView
        // is cleared, so restoreStatusBar stops acting until applyNightStatusBar sets it again.
        activity = null;
        decorView = null;
        TtsResourceManager.getInstance().setCallback(null);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Static, so all instances share it and it outlives a single menu until release clears it;
     * only applyNightStatusBar assigns it.
     */
    private static View decorView;

    @SuppressLint("ResourceAsColor")
    public static void applyNightStatusBar(Activity act) {
        try {
            if (PreferenceUtils.get("SettingThemeNight", false)) {
                decorView = act.getWindow().getDecorView();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && decorView != null) {
                    // This replaces every other system UI flag.
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    act.getWindow().setNavigationBarColor(0xFF0B0B0C);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when night mode is not stored and applyNightStatusBar has saved a decor view;
     * resetting the flags to SYSTEM_UI_FLAG_VISIBLE clears the low-profile flag.
     */
    public static void restoreStatusBar(Activity act) {
        try {
            if (!PreferenceUtils.get("SettingThemeNight", false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && decorView != null) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
