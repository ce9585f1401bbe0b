/*
 * Runs the reading screen. Chapters are fetched through BookChapterSource, laid out by
 * PageComposer and drawn by PageView, which asks this activity, as its PageProvider, for the
 * current, next and previous pages. chapterNum and offset hold the reading position; keepPosition
 * copies them from the composer's current page after each compose or turn, and recompose,
 * bookmarks and the menu all work from them. onTouch sorts each touch into a page turn, a bookmark
 * pull, an element tap or a menu tap. Menu callbacks change the chapter, layout and theme, and a
 * TextToSpeech engine reads pages aloud, turning to the next page each time one finishes.
 */
package com.welvodor.breader.bookview.view;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.colossus.common.utils.CommonUtils;
import com.colossus.common.utils.DeviceUtils;
import com.colossus.common.utils.PreferenceUtils;
import com.welvodor.breader.bookview.R;
import com.welvodor.breader.bookview.theme.ThemeUtils;
import com.welvodor.breader.bookview.view.ad.ChapterHeadAdView;
import com.welvodor.breader.bookview.view.bookView.BookAdHelper;
import com.welvodor.breader.bookview.view.bookView.bookmark.BookMarkListener;
import com.welvodor.breader.bookview.view.bookView.bookmark.BookMarkView;
import com.welvodor.breader.bookview.view.bookView.listener.TapListener;
import com.welvodor.breader.bookview.view.bookView.pageView.PageProvider;
import com.welvodor.breader.bookview.view.bookView.pageView.PageView;
import com.welvodor.breader.bookview.view.bookView.parser.element.ChapterEndImage;
import com.welvodor.breader.bookview.view.bookView.parser.element.CharElement;
import com.welvodor.breader.bookview.view.bookView.parser.element.InvitationElement;
import com.welvodor.breader.bookview.view.bookView.parser.element.LayoutBlock;
import com.welvodor.breader.bookview.view.bookView.parser.element.LayoutLine;
import com.welvodor.breader.bookview.view.bookView.parser.element.TextPage;
import com.welvodor.breader.bookview.view.bookView.parser.layout.PageComposer;
import com.welvodor.breader.bookview.view.bookView.parser.source.BookChapterSource;
import com.welvodor.breader.bookview.view.menuView.MenuCallback;
import com.welvodor.breader.bookview.view.menuView.MenuView;
import com.welvodor.breader.bookview.view.menuView.ReadSettingConfig;
import com.welvodor.breader.commonlib.advertisement.AdManager;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigManager;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigModel;
import com.welvodor.breader.commonlib.advertisement.model.BaseNativeAd;
import com.welvodor.breader.commonlib.external.AppConfigManager;
import com.welvodor.breader.commonlib.external.BKBaseFragmentActivity;
import com.welvodor.breader.commonlib.external.CommonConfig;
import com.welvodor.breader.commonlib.model.ShareInfo;
import com.welvodor.breader.commonlib.model.read.BookInfo;
import com.welvodor.breader.commonlib.router.LinkRouter;
import com.welvodor.breader.commonlib.view.other.BKCommonShareDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader. It downloads the book's chapters through BookChapterSource, composes pages with
 * PageComposer and shows them in PageView. A tap in the middle opens the menu, a tap or swipe at
 * the sides turns the page, and pulling the page down adds or deletes a bookmark. Ads between
 * pages and at chapter heads show in ChapterHeadAdView.
 */
public class BKBookViewActivity extends BKBaseFragmentActivity implements PageProvider, MenuCallback,
        BookMarkListener, ChapterHeadAdView.ChapterHeadAdListener, TapListener, View.OnTouchListener {

    String bookId;
    /**
     * chapterNum counts from 1 and offset is a character offset inside that chapter; onCreate
     * opens this position first.
     */
    int chapterNum = 1;
    int offset;
    boolean isRecommend;
    String source;
    String refreshId;

    private PageView pageView;
    private BookMarkView bookMarkView;
    private ViewGroup adContainer;
    private MenuView menuView;
    private ChapterHeadAdView chapterHeadAdView;
    private BookChapterSource chapterSource;
    private PageComposer composer;
    private boolean nightTheme;

    /**
     * Distance in pixels a finger must move before onTouch treats the touch as a turn or a pull
     * rather than a tap.
     */
    private final int touchSlop = DeviceUtils.dipToPixel(10);
    private float downX, downY;
    /**
     * What the touch in progress does: 0 undecided (a tap so far), 1 turns the page, 2 pulls the
     * bookmark view, 3 hits an element of the page.
     */
    private int gesture;

    private TextToSpeech tts;
    /**
     * ttsReady is set only by the engine's init callback. listening and listenPaused are handed to
     * the menu so its listen panel matches the current state.
     */
    private boolean ttsReady, listening, listenPaused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bk_activity_book_view);
        pageView = findViewById(R.id.book_view_page_view);
        bookMarkView = findViewById(R.id.book_view_book_mark);
        adContainer = findViewById(R.id.book_view_ad_container);

        // The composer takes the source as its parser listener and the page view's style, so both
        // must be set before the first openChapter below.
        chapterSource = new BookChapterSource(this, bookId);
        composer = new PageComposer(new BookAdHelper(adContainer));
        composer.setBookInfo(bookId, source);
        composer.setParserListener(chapterSource);
        composer.setPageView(pageView.getPageStyle());

        nightTheme = ThemeUtils.isNightMode();
        // Night mode always uses index 0. Otherwise the saved index, default 2, picks the matching
        // entry in each of the three ReadSettingConfig arrays.
        int theme = nightTheme ? 0 : PreferenceUtils.get("KeyThemeIndex", 2);
        pageView.setTheme(ReadSettingConfig.bgColors[theme], ReadSettingConfig.fontColors[theme], ReadSettingConfig.themeStyles[theme]);
        applyFontLine();
        pageView.setListener(this);
        pageView.setAdContainer(adContainer);
        // Every touch on the page view comes to onTouch first, which decides what PageView is
        // told.
        pageView.setOnTouchListener(this);
        bookMarkView.setListener(this);
        menuView = new MenuView(this, this);
        chapterHeadAdView = new ChapterHeadAdView(this, this);

        // This only starts the fetch; pages appear once its callback has composed them.
        openChapter(chapterNum, offset, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        pageView.onResume();
        chapterHeadAdView.resume();
    }

    @Override
    protected void onPause() {
        pageView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The engine exists only if listening was started at least once.
        if (tts != null) {
            tts.shutdown();
        }
        menuView.release();
        chapterHeadAdView.release();
        bookMarkView.recycleBitmaps();
        pageView.release();
        super.onDestroy();
    }

    // ---------------------------------------------------------------- chapters and pages

    /**
     * Gets the chapter and its neighbours ready in the background, then composes the page at
     * chapterOffset (or the chapter's last page).
     */
    private void openChapter(final int chapter, final int chapterOffset, final boolean toEnd) {
        // The callback can arrive after the activity has started finishing, in which case nothing
        // is touched. A failed fetch and a compose that throws both end in the same failure toast.
        chapterSource.fetchChapter(chapter, new BookChapterSource.FetchCallback() {
            @Override
            public void onChapterFetched(int num, boolean ready) {
                if (isFinishing()) {
                    return;
                }
                if (!ready || !compose(chapter, chapterOffset, toEnd)) {
                    CommonUtils.showToast("章节加载失败，请检查网络后重试", false);
                }
            }
        });
    }

    private boolean compose(int chapter, int chapterOffset, boolean toEnd) {
        // Any exception from the composer is caught and reported as false, so callers can show the
        // toast while the pages already shown stay as they were.
        try {
            composer.setChapter(String.valueOf(chapter), chapter, chapterOffset);
            composer.composeChapter(toEnd);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Only after a successful compose: old ad overlays are cleared, the position is taken from
        // the new current page, and PageView redraws from the provider.
        adContainer.removeAllViews();
        keepPosition();
        pageView.loadPages();
        return true;
    }

    /**
     * Composes the pages again at the current position.
     */
    private boolean recompose() {
        // Depends on keepPosition having updated chapterNum and offset, so a layout or theme
        // change reopens at the current page's first character.
        return compose(chapterNum, offset, false);
    }

    private void keepPosition() {
        TextPage page = composer.getCurrentPage();
        // With no current page, the previous position is kept.
        if (page != null) {
            chapterNum = page.getChapterInfo().getChapterNum();
            offset = page.getChapterInfo().getChapterOffset();
        }
    }

    /**
     * After a turn: the ad overlay of the old page goes, a new chapter gets its neighbours
     * fetched (and the pages composed again when a neighbour was missing), and the new page's
     * single-page ad, or a new chapter's head ad when reading forward, is shown.
     */
    private void afterTurn(boolean forward) {
        adContainer.removeAllViews();
        // Saved before keepPosition so that a move into another chapter can be detected.
        int oldChapter = chapterNum;
        keepPosition();
        final TextPage page = composer.getCurrentPage();
        if (page == null) {
            return;
        }
        if (chapterNum != oldChapter) {
            // After crossing into another chapter, that chapter's neighbours are fetched. The
            // callback recomposes only if the reader is still in that chapter and the composer
            // lacks a page on either side, for example after turning from chapter 4 into 5 before
            // chapter 6 was fetched.
            chapterSource.fetchChapter(chapterNum, new BookChapterSource.FetchCallback() {
                @Override
                public void onChapterFetched(int num, boolean ready) {
                    if (!isFinishing() && num == chapterNum && (composer.getNextPage() == null || composer.getPrevPage() == null)) {
                        recompose();
                    }
                }
            });
        }
        // A page's own ad comes first. The chapter head is shown only when reading forward lands
        // on offset 0 of a new chapter.
        if (page.getSinglePageAd() != null) {
            chapterHeadAdView.showNativeAd(page.getSinglePageAd(), forward);
        } else if (forward && chapterNum != oldChapter && offset == 0) {
            chapterHeadAdView.showChapterHead(page.getChapter().getChapterName());
        }
    }

    @Override
    public TextPage getCurrentPage() {
        // PageView pulls its pages from the composer through these three methods.
        return composer.getCurrentPage();
    }

    @Override
    public TextPage getNextPage() {
        return composer.getNextPage();
    }

    @Override
    public TextPage getPrevPage() {
        return composer.getPrevPage();
    }

    @Override
    public void toNextPage() {
        // The composer moves first so that afterTurn reads the new current page.
        composer.turnToNextPage();
        afterTurn(true);
    }

    @Override
    public void toPrevPage() {
        composer.turnToPrevPage();
        afterTurn(false);
    }

    @Override
    public void onNoMorePage(boolean forward) {
        // Going forward from chapter 3 of 10, a later chapter exists but is not composed, so the
        // current chapter is fetched again together with its neighbours. At chapter 10 going
        // forward, or at chapter 1 going back, only a toast is shown.
        int count = chapterSource.getChapterCount();
        if (forward ? chapterNum < count : chapterNum > 1) {
            // The neighbour chapter is not there yet: fetch it and compose again.
            openChapter(chapterNum, offset, false);
        } else {
            CommonUtils.showToast(forward ? "已经是最后一页了" : "已经是第一页了", false);
        }
    }

    @Override
    public void setFullScreen(boolean fullScreen) {
        CommonUtils.setStatusBarVisible(this, !fullScreen);
    }

    private void applyFontLine() {
        // Indices into the ReadSettingConfig arrays, with defaults of 1 for line space and 5 for
        // font size.
        pageView.setFontLine(ReadSettingConfig.lineSpaces[PreferenceUtils.get("KeyLineSpaceIndex", 1)],
                ReadSettingConfig.fontSizes[PreferenceUtils.get("KeyFontSizeIndex", 5)]);
    }

    /**
     * Called on the GL thread when the surface size changes; the text area follows the new size.
     */
    @Override
    public void reload(boolean keepPosition) {
        // The layout is redone on the main thread, where the composer and views are otherwise
        // used. Before the first compose there is nothing to redo.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyFontLine();
                if (composer.getCurrentPage() != null) {
                    recompose();
                }
            }
        });
    }

    private void turnPage(boolean forward) {
        // Used by the ad page buttons. If there is no page on that side, the missing-chapter
        // handling of onNoMorePage runs instead of a turn.
        if (forward ? composer.getNextPage() == null : composer.getPrevPage() == null) {
            onNoMorePage(forward);
            return;
        }
        if (forward) {
            toNextPage();
        } else {
            toPrevPage();
        }
        pageView.loadPages();
    }

    // ---------------------------------------------------------------- touches

    /**
     * With the volume-key switch on, volume down turns to the next page and volume up to the
     * previous one, as a tap on that side does.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean down = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
        // The key acts as a tap at 90% or 10% of the width, so PageView turns forward or back as
        // it does for a side tap. Returning true consumes the key; with the switch off, the key
        // goes to the default handling.
        if ((down || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && AppConfigManager.getInstance().isVipVolumeFlipEnabled()) {
            float x = pageView.getWidth() * (down ? 0.9f : 0.1f);
            pageView.onTouchDown(x, 0);
            pageView.onTouchUp(x, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                // Native ads read the height of the last touch from here.
                BaseNativeAd.setLastTouchPositionY(y);
                // PageView gets the down event first to test whether it hit a page element. If it
                // did, the whole touch belongs to that element as gesture 3.
                gesture = pageView.dispatchTouch(event, this) ? 3 : 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (gesture == 0) {
                    float dx = x - downX, dy = y - downY;
                    // Mostly downward movement past the slop, such as dx 4 and dy 25 with a slop
                    // of 20 px, pulls the bookmark view over a render of the current page. A
                    // sideways move past the slop, such as dx 25 and dy 4, starts a turn from the
                    // down point. An upward move turns only once its sideways part passes the
                    // slop.
                    if (dy > touchSlop && dy > Math.abs(dx) && composer.getCurrentPage() != null) {
                        gesture = 2;
                        bookMarkView.show(pageView.renderPage(composer.getCurrentPage(), false), hasBookmark(composer.getCurrentPage()), downY);
                    } else if (Math.abs(dx) > touchSlop) {
                        gesture = 1;
                        pageView.onTouchDown(downX, x, y);
                    }
                }
                // Once a gesture is decided, every later move goes to its handler.
                if (gesture == 1) {
                    pageView.onTouchMove(x, y);
                } else if (gesture == 2) {
                    bookMarkView.handleTouch(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel are finished by each gesture's own handler. An undecided touch
                // acts only on up: with a width of 1080, x between 360 and 720 opens the menu and
                // any other x turns the page as a tap.
                if (gesture == 3) {
                    pageView.dispatchTouch(event, this);
                } else if (gesture == 2) {
                    bookMarkView.handleTouch(event);
                } else if (gesture == 1) {
                    pageView.onTouchUp(x, y);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    int width = v.getWidth();
                    if (x > width / 3f && x < width * 2 / 3f) {
                        showMenu();
                    } else {
                        pageView.onTouchDown(x, y);
                        pageView.onTouchUp(x, y);
                    }
                }
                // Reset so that the next touch starts undecided.
                gesture = 0;
                break;
        }
        // Every event is consumed, so the page view's own touch handling never receives it
        // directly.
        return true;
    }

    /**
     * The chapter-end bar takes the reader to membership (no ads), the invitation offers a reward
     * video.
     */
    @Override
    public void onTap(LayoutBlock block) {
        if (block instanceof ChapterEndImage) {
            LinkRouter.startVipActivity(this, 2000);
        } else if (block instanceof InvitationElement) {
            // The reward video plays only when the ad config gives an item for this position;
            // otherwise the tap does nothing.
            AdConfigModel.AdPosItem item = AdConfigManager.getAvailableAdPosItemAndSupplement(11);
            if (item != null) {
                AdManager.getInstance().showRewardVideoAd(this, item, chapterNum, null);
            }
        }
    }

    // ---------------------------------------------------------------- bookmarks, per book in PreferenceUtils

    private String bookmarkKey() {
        // One preference string per book keeps the bookmarks of different books apart.
        return "bookmarks_" + bookId;
    }

    /**
     * Entries "chapterNum:offset", separated by ';'.
     */
    private List<String> loadBookmarks() {
        List<String> marks = new ArrayList<>();
        for (String mark : PreferenceUtils.getString(bookmarkKey()).split(";")) {
            // Empty pieces between separators are skipped.
            if (!mark.isEmpty()) {
                marks.add(mark);
            }
        }
        return marks;
    }

    private static boolean onPage(String mark, TextPage page) {
        // A mark is on a page when its chapter matches and its offset lies in the page's character
        // range; a page without characters still covers its start. For example, mark 3:1200 is on
        // chapter 3's page that starts at 1000 with 400 characters, which covers offsets 1000 to
        // 1399.
        String[] parts = mark.split(":");
        int start = page.getChapterInfo().getChapterOffset();
        int markOffset = Integer.parseInt(parts[1]);
        return Integer.parseInt(parts[0]) == page.getChapterInfo().getChapterNum()
                && markOffset >= start && markOffset < start + Math.max(1, page.getCharCount());
    }

    @Override
    public boolean hasBookmark(TextPage page) {
        for (String mark : loadBookmarks()) {
            if (onPage(mark, page)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAddBookmark() {
        TextPage page = composer.getCurrentPage();
        List<String> marks = loadBookmarks();
        // The page's start offset is stored. After a layout change, the mark matches whichever
        // page's range contains that offset. Adding twice on one page stores two entries.
        marks.add(page.getChapterInfo().getChapterNum() + ":" + page.getChapterInfo().getChapterOffset());
        PreferenceUtils.put(bookmarkKey(), TextUtils.join(";", marks));
        pageView.loadPages();
    }

    @Override
    public void onDeleteBookmark() {
        TextPage page = composer.getCurrentPage();
        List<String> marks = new ArrayList<>();
        for (String mark : loadBookmarks()) {
            // Drops every mark inside the current page's range, not only the one at its start.
            if (!onPage(mark, page)) {
                marks.add(mark);
            }
        }
        PreferenceUtils.put(bookmarkKey(), TextUtils.join(";", marks));
        pageView.loadPages();
    }

    /**
     * The page under the bookmark view was redrawn by add or delete already.
     */
    @Override
    public void onHideFinished() {
    }

    // ---------------------------------------------------------------- ad pages

    @Override
    public void onPrevious() {
        // The ad page buttons turn pages the way a tap does, including the handling at either end
        // of the book.
        turnPage(false);
    }

    @Override
    public void onNext() {
        turnPage(true);
    }

    // ---------------------------------------------------------------- menu

    private void showMenu() {
        // The BookInfo carries the position and chapter count, and the listening flags let the
        // menu show the listen panel in its current state.
        menuView.showMenu(new BookInfo(chapterNum, offset, 0, chapterSource.getChapterCount(), false), listening, listenPaused);
    }

    public void setNightTheme(boolean night) {
        // Only a real change of theme recomposes the pages.
        if (night == nightTheme) {
            return;
        }
        nightTheme = night;
        // Posted so that the menu has saved the new theme before the pages are composed again.
        pageView.post(new Runnable() {
            @Override
            public void run() {
                recompose();
            }
        });
    }

    private void openBookPage(String page) {
        // For example, "catalog" opens the API host followed by /store/catalog.html?bookId= and
        // this book's id.
        LinkRouter.openWebPage(CommonConfig.getApiHost() + "/store/" + page + ".html?bookId=" + bookId, userPath);
    }

    @Override
    public void onDetailClick() {
        openBookPage("detail");
    }

    @Override
    public void onCatalogClick() {
        openBookPage("catalog");
    }

    @Override
    public void onCommentClick() {
        openBookPage("comment");
    }

    @Override
    public void onRewardClick() {
        openBookPage("reward");
    }

    @Override
    public void onBuyClick() {
        LinkRouter.openWebPage(AppConfigManager.getInstance().getRechargeUrl(), userPath);
    }

    @Override
    public void onFeedbackClick() {
        LinkRouter.openWebPage(AppConfigManager.getInstance().getBbsUrl(), userPath);
    }

    @Override
    public void onShareClick() {
        ShareInfo shareInfo = new ShareInfo();
        shareInfo.setLinkurl(CommonConfig.getApiHost() + "/store/detail.html?bookId=" + bookId);
        shareInfo.setTitle(chapterSource.getBookName());
        shareInfo.setShareTitle(chapterSource.getBookName());
        TextPage page = composer.getCurrentPage();
        // The chapter name is used as the description only when a page has been composed.
        shareInfo.setDescription(page != null ? page.getChapter().getChapterName() : "");
        new BKCommonShareDialog(this, shareInfo).show();
    }

    @Override
    public void onBackClick() {
        finish();
    }

    @Override
    public void onPreChapter() {
        // Chapter jumps open at offset 0 and rely on the fetch callback to compose. The first and
        // last chapter are checked here before fetching.
        if (chapterNum <= 1) {
            CommonUtils.showToast("已经是第一章了", false);
        } else {
            openChapter(chapterNum - 1, 0, false);
        }
    }

    @Override
    public void onNextChapter() {
        if (chapterNum >= chapterSource.getChapterCount()) {
            CommonUtils.showToast("已经是最后一章了", false);
        } else {
            openChapter(chapterNum + 1, 0, false);
        }
    }

    @Override
    public void onJumpBack(int chapter, int elementNum, int elementOffset) {
        // The two parts of the menu's position are added into one chapter offset for openChapter.
        openChapter(chapter, elementNum + elementOffset, false);
    }

    /**
     * Opens the chapter at that share of the book, e.g. 25% of 8 chapters is chapter 2.
     */
    @Override
    public void onJumpProgress(float percent) {
        int count = chapterSource.getChapterCount();
        // The result is rounded and then clamped to 1 through count. For 8 chapters, 3% rounds to
        // 0 and opens chapter 1, and 100% opens chapter 8.
        openChapter(Math.max(1, Math.min(count, Math.round(percent / 100f * count))), 0, false);
    }

    @Override
    public void onFlipModeChange(int mode) {
        // Only the flip page is rebuilt and the pages redrawn; the composed pages are kept.
        pageView.initFlipPage();
        pageView.loadPages();
    }

    @Override
    public void onSettingClick() {
    }

    @Override
    public boolean onFontLayoutChange(float fontSize, float lineSpace, int lineSpaceIndex) {
        // The new sizes are set before recompose so the layout uses them. The result tells the
        // menu whether composing succeeded.
        pageView.setFontLine(lineSpace, fontSize);
        return recompose();
    }

    @Override
    public void onThemeChange(boolean isFirstTheme, int fontColor, int bgColor, int themeStyle, int theme) {
        // A colour change needs only a redraw, not a new layout.
        pageView.setTheme(bgColor, fontColor, themeStyle);
        pageView.loadPages();
    }

    // ---------------------------------------------------------------- listening

    @Override
    public void onListenStart() {
        listening = true;
        listenPaused = false;
        // The engine is created only once, and its init callback starts speaking, so the first
        // start speaks only after init succeeds. Later starts speak the current page at once.
        if (tts == null) {
            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    ttsReady = status == TextToSpeech.SUCCESS;
                    if (ttsReady) {
                        applyListenSettings();
                        speakPage();
                    }
                }
            });
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    // Progress callbacks are not guaranteed to arrive on the main thread, so
                    // reading on is posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            readOn();
                        }
                    });
                }

                @Override
                public void onError(String utteranceId) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing more is spoken: stop as the listen panel's stop button does.
                            findViewById(R.id.fy_menu_listen_view_ib_stop).performClick();
                        }
                    });
                }
            });
        } else {
            speakPage();
        }
    }

    /**
     * Speed 0 to 9 (default 3) is a speech rate of 0.5 to 2; voice 0 is higher, 1 lower, 3 plain.
     */
    private void applyListenSettings() {
        // Speed 3 gives (3 + 3) / 6 = 1.0. Any voice value other than 0 or 1 gets a pitch of 1.0.
        tts.setSpeechRate((PreferenceUtils.get("ListenSpeedValue", 3) + 3) / 6f);
        int voice = PreferenceUtils.get("ListenVoiceValue", 3);
        tts.setPitch(voice == 0 ? 1.25f : voice == 1 ? 0.8f : 1f);
    }

    private void speakPage() {
        TextPage page = composer.getCurrentPage();
        if (!ttsReady || page == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        // Only the text of character elements is gathered line by line, so images, ads and other
        // blocks are not read.
        for (int i = 0; i < page.getLineCount(); i++) {
            LayoutLine line = page.getLine(i);
            for (LayoutBlock block : line.getElements()) {
                if (block instanceof CharElement && ((CharElement) block).getText() != null) {
                    text.append(((CharElement) block).getText());
                }
            }
        }
        // QUEUE_FLUSH drops anything still being spoken. onDone receives the fixed utterance id.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "page");
    }

    /**
     * The page was read out: go on with the next one.
     */
    private void readOn() {
        // A pause, a stop or a finishing activity ends the chain. When the composer has no next
        // page, listening stops.
        if (!listening || listenPaused || isFinishing()) {
            return;
        }
        if (composer.getNextPage() == null) {
            onListenStop();
            return;
        }
        // Turns the page, redraws, then speaks the new page; that page's onDone continues the
        // chain.
        toNextPage();
        pageView.loadPages();
        speakPage();
    }

    @Override
    public void onListenSpeedChange(String speed) {
        restartListening();
    }

    @Override
    public void onListenVoiceChange(String voice) {
        restartListening();
    }

    /**
     * The menu saves the new speed or voice after calling back, so it is applied once that ran.
     */
    private void restartListening() {
        // Clears the pause so that the chain goes on after the restart.
        listenPaused = false;
        pageView.post(new Runnable() {
            @Override
            public void run() {
                if (tts != null && ttsReady) {
                    applyListenSettings();
                    speakPage();
                }
            }
        });
    }

    @Override
    public boolean onPlayPauseClick() {
        // Returns the new paused state to the menu. This uses tts directly, so listening must have
        // been started first. Resuming speaks the current page from its start.
        listenPaused = !listenPaused;
        if (listenPaused) {
            tts.stop();
        } else {
            speakPage();
        }
        return listenPaused;
    }

    @Override
    public void onListenStop() {
        // Clearing both flags makes a late onDone return early in readOn.
        listening = false;
        listenPaused = false;
        if (tts != null) {
            tts.stop();
        }
    }
}
