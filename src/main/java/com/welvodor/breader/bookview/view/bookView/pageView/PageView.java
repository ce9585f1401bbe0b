/*
 * Renders book pages into bitmaps and animates page turns with OpenGL on a surface that draws only
 * when asked. Three page bitmaps (previous, current, next) are built by renderPage from TextPage
 * objects supplied by a PageProvider. They are handed to a FlipPage animation that draws through
 * three shared PageSheet objects. Outside touch calls go through onTouchDown, onTouchMove and
 * onTouchUp: handleSwipe picks a direction, and startFlip refuses it when the bitmap on that side
 * is null. When a flip completes, the listener rotates the bitmaps, moves the provider and renders
 * the new neighbour. A static LOCK serializes every method that replaces page bitmaps or the flip
 * animation.
 */
package com.welvodor.breader.bookview.view.bookView.pageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.colossus.common.CommonLib;
import com.colossus.common.utils.DeviceUtils;
import com.colossus.common.utils.PreferenceUtils;
import com.welvodor.breader.bookview.R;
import com.welvodor.breader.bookview.theme.ThemeUtils;
import com.welvodor.breader.bookview.view.bookView.flipAnim.FlipPage;
import com.welvodor.breader.bookview.view.bookView.flipAnim.FlipPageListener;
import com.welvodor.breader.bookview.view.bookView.flipAnim.HorizontalFlip;
import com.welvodor.breader.bookview.view.bookView.flipAnim.SimulationFlip;
import com.welvodor.breader.bookview.view.bookView.listener.TapListener;
import com.welvodor.breader.bookview.view.bookView.parser.element.AdElement;
import com.welvodor.breader.bookview.view.bookView.parser.element.LayoutLine;
import com.welvodor.breader.bookview.view.bookView.parser.element.TextPage;
import com.welvodor.breader.commonlib.tracking.PageTracker;

import java.text.SimpleDateFormat;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PageView extends GLSurfaceView implements GLSurfaceView.Renderer {

	/**
	 * Shared monitor for initFlipPage, refreshCurrentPage, loadPages and the flip-complete
	 * callback, so bitmap rotation and flip-animation swaps never interleave; being static, it is
	 * shared by all PageView instances.
	 */
	private final static byte[] LOCK = new byte[0];

	/**
	 * Distance in pixels a finger must travel from touchDownX before a touch counts as a swipe
	 * rather than a tap.
	 */
	private final int m_touchSlop;

	protected PageProvider pageProvider;
	// 分页样式
	protected BookPageView pageStyle;

	/**
	 * The three page bitmaps are owned here and recycled whenever they are replaced. A null
	 * prevPage or nextPage is what startFlip reads as "no page in that direction".
	 */
	private Bitmap prevPage;

	private Bitmap nextPage;

	/**
	 * 书签图标
	 */
	private Bitmap bookmarkIcon = null;

	private Bitmap currentPage = null;

	private String pageTextTop = "";

	private String pageTextBottom = "";

	private String pageInfo = "";

	public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	/**
	 * 是否正在拖动
	 */
	public boolean isDragging = false;
	/**
	 * 是否正在滑动
	 */
	public boolean isFlipping = false;
	/**
	 * 已没有可翻的页，无需滑动
	 */
	public boolean noPageToTurn = false;
	/**
	 * 向前翻页
	 */
	public boolean turnForward = true;

	public FlipPage flipPage = null;

	private FlipPage.FlipPageMode flipMode = FlipPage.FlipPageMode.SimulationFlipPage;

	private PageSheet leftSheet;
	private PageSheet rightSheet;
	private PageSheet bottomSheet;

	private final int padding = 20;

	private Bitmap menuIcon;
	/**
	 * Last GL10 seen in onSurfaceChanged, kept so onPause can reset sheet textures on the render
	 * thread.
	 */
	private GL10 gl = null;

	/**
	 * Set when the frame must be drawn again. onDrawFrame clears it through setNeedsRedraw(false),
	 * which requests one more frame.
	 */
	private boolean needsRedraw = false;

	private RectF menuRect;

	/**
	 * Container handed to ad elements and to TextPage touch dispatch; it may be null until
	 * setAdContainer is called.
	 */
	private ViewGroup adContainer;

	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setWillNotDraw(false);

		// Ten density-independent pixels converted to device pixels; at a density of 3 this is 30
		// px.
		m_touchSlop = DeviceUtils.dipToPixel(10.0F);
		// setRenderer has to come before setRenderMode, because GLSurfaceView rejects a
		// render-mode change while no renderer is set.
		setRenderer(this);
		// Render-when-dirty: a frame is drawn only on requestRender(). Every bitmap
		// change must end in requestRender() or setNeedsRedraw().
		setRenderMode(RENDERMODE_WHEN_DIRTY);

		pageStyle = new BookPageView(context);
		menuRect = new RectF();

		bookmarkIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.bk_book_mark_icon_h);
		// All three sheets share the same padding and start in the page background colour;
		// setTheme keeps their colour in step later.
		bottomSheet = new PageSheet(padding);
		rightSheet = new PageSheet(padding);
		leftSheet = new PageSheet(padding);
		leftSheet.setColor(pageStyle.bgColor);
		rightSheet.setColor(pageStyle.bgColor);
		bottomSheet.setColor(pageStyle.bgColor);

		// Runs last because it needs pageStyle's page size and background bitmap and the three
		// sheets built above.
		initFlipPage();
	}

	/**
	 * 设置或切换翻页效果。
	 */
	public void initFlipPage() {
		synchronized (LOCK) {
			// The old animation is released before a new one is built, so switching modes does not
			// keep two animations holding the shared sheets.
			if (this.flipPage != null) {
				this.flipPage.release();
				this.flipPage = null;
			}

			// A stored value of 1 selects the horizontal slide; any other value, including the
			// default 0, selects the simulated page curl.
			int mode = PreferenceUtils.getInt("KeyFlipPageMode", 0);
			this.flipMode = (mode == 1) ? FlipPage.FlipPageMode.HorizontalFlipPage : FlipPage.FlipPageMode.SimulationFlipPage;
			switch (this.flipMode) {
				case SimulationFlipPage:
					this.flipPage = new SimulationFlip(pageStyle.pageWidth, pageStyle.pageHeight, leftSheet, rightSheet, bottomSheet);
					break;
				case HorizontalFlipPage:
					this.flipPage = new HorizontalFlip(pageStyle.pageWidth, pageStyle.pageHeight, leftSheet, rightSheet, bottomSheet);
					break;
				default:
					break;
			}

			// Until loadPages runs, all three slots show the plain background bitmap.
			this.flipPage.setBitmaps(pageStyle.getBgBitmap(), pageStyle.getBgBitmap(), pageStyle.getBgBitmap());
			this.flipPage.setListener(new FlipPageListener() {
				@Override
				public void onRedraw() {
					try {
						// Requests one frame so the animation's new state is drawn.
						setNeedsRedraw(false);
					} catch (Exception e) {
						e.printStackTrace();
						PageTracker.trackEvent(CommonLib.appContext, "ERR_BOOKVIEW_PAGEVIEW_ERROR", "err_msg", " 10021 ::: " + e.getMessage());
					}
				}

				@Override
				public void onFlipComplete(boolean isFlipped, boolean pageGoNext) {
					synchronized (LOCK) {
						// A flip that was abandoned (isFlipped false) leaves the bitmaps and the
						// provider position unchanged.
						if (isFlipped) {
							try {
								if (pageGoNext) {
									// Moving forward, the old previous page drops out and is
									// recycled, current becomes previous, and next becomes
									// current. Only the new next page has to be rendered.
									Bitmap recycledPage = prevPage;
									prevPage = currentPage;
									currentPage = nextPage;
									nextPage = null;
									if (recycledPage != null) {
										try {
											if (!recycledPage.isRecycled()) {
												recycledPage.recycle();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									// renderPage catches its own errors, so this catch covers a
									// failure inside the provider. In that case all three pages
									// are rebuilt from the provider's current position.
									try {
										pageProvider.toNextPage();
										nextPage = renderPage(pageProvider.getNextPage(), true);
									} catch (Exception e) {
										e.printStackTrace();
										nextPage = null;
										loadPages();
									}
									if (nextPage != null) {
										flipPage.setBitmaps(null, null, nextPage);
									} else {
										// With no further page, the animation gets the background,
										// but nextPage stays null so the next forward swipe is
										// refused.
										flipPage.setBitmaps(null, null, pageStyle.getBgBitmap());
									}
								} else {
									// Mirror of the forward case: the old next page is recycled
									// and a new previous page is rendered after the provider steps
									// back.
									Bitmap recycledPage = nextPage;
									nextPage = currentPage;
									currentPage = prevPage;
									prevPage = null;
									if (recycledPage != null) {
										try {
											if (!recycledPage.isRecycled()) {
												recycledPage.recycle();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									try {
										pageProvider.toPrevPage();
										prevPage = renderPage(pageProvider.getPrevPage(), true);
									} catch (Exception e) {
										prevPage = null;
										loadPages();
									}
									if (prevPage != null) {
										flipPage.setBitmaps(null, prevPage, null);
									} else {
										flipPage.setBitmaps(null, pageStyle.getBgBitmap(), null);
									}
								}
								// After every completed flip, each line of the new current page is
								// checked for an ad element to show.
								TextPage tp = pageProvider.getCurrentPage();
								if (tp != null) {
									int count = tp.getLineCount();
									for (int i = 0; i < count; i++) {
										LayoutLine layoutLine = tp.getLine(i);
										if (layoutLine != null) {
											runElementAction(layoutLine);
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								PageTracker.trackEvent(CommonLib.appContext, "ERR_BOOKVIEW_PAGEVIEW_ERROR", "err_msg", " 10020 ::: " + e.getMessage());
								loadPages();
							}
						}
					}
				}

				@Override
				public void onFlipEnd() {
					// isDragging stays true for 100 ms after the animation ends, and is then
					// cleared on the main thread.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							isDragging = false;
						}
					}, 100L);
				}

				@Override
				public void onFullScreenChange(boolean isFullScreen) {
					if (pageProvider != null)
						pageProvider.setFullScreen(isFullScreen);
				}
			});
		}
	}

	public void setListener(PageProvider pageProvider) {
		this.pageProvider = pageProvider;
	}

	public void setTheme(int bg, int fg, int line) {
		// The sheet colour has to follow the theme so the areas around the page texture match the
		// new background.
		pageStyle.setTheme(bg, fg, line);
		leftSheet.setColor(bg);
		rightSheet.setColor(bg);
		bottomSheet.setColor(bg);
	}

	public void setFontLine(float hScale, float fontSize) {
		if (pageStyle != null)
			pageStyle.setFontLine(hScale, fontSize);
	}

	public BookPageView getPageStyle() {
		return pageStyle;
	}

	/**
	 * 刷新当前页
	 */
	public void refreshCurrentPage() {
		synchronized (LOCK) {
			rightSheet.setColor(pageStyle.bgColor);
			try {
				// Builds a single background-only bitmap and uses it for all three slots. Page
				// text returns only when loadPages renders the pages again.
				Bitmap bm = Bitmap.createBitmap(pageStyle.pageWidth, pageStyle.pageHeight, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bm);
				drawBackground(canvas);

				flipPage.setBitmaps(bm, bm, bm);
				requestRender();
			} catch (Exception e) {
				e.printStackTrace();
				PageTracker.trackEvent(CommonLib.appContext, "ERR_BOOKVIEW_PAGEVIEW_ERROR", "err_msg", " 10019 ::: " + e.getMessage());
			}
		}
	}

	/**
	 * 加载当前页及相邻的前后页
	 */
	public boolean loadPages() {
		synchronized (LOCK) {
			TextPage currentTPage = pageProvider.getCurrentPage();
			// Returns false and leaves every bitmap untouched when the provider has no current
			// page.
			if (currentTPage == null)
				return false;
			//形成翻页效果需要将当前页也renderPage
			if (currentPage != null && !currentPage.isRecycled()) {
				currentPage.recycle();
				currentPage = null;
			}
			currentPage = renderPage(currentTPage, true);

			// Slot order is current, previous, next, matching the argument order of
			// flipPage.setBitmaps.
			Bitmap pages[] = new Bitmap[3];
			//当前
			if (currentPage == null) {
				pageInfo = "";
				pages[0] = pageStyle.getBgBitmap();
			} else {
				pages[0] = currentPage;
				pageInfo = currentTPage.getPageInfo();
			}
			//下一页
			try {
				if (nextPage != null && !nextPage.isRecycled()) {
					nextPage.recycle();
					nextPage = null;
				}
				nextPage = renderPage(pageProvider.getNextPage(), true);
				pages[2] = nextPage;
			} catch (Exception e) {
				e.printStackTrace();
				PageTracker.trackEvent(CommonLib.appContext, "ERR_BOOKVIEW_PAGEVIEW_ERROR", "err_msg", " 10018 ::: " + e.getMessage());
			}
			// A missing neighbour is shown as the background in the animation, while the field
			// itself stays null so startFlip refuses to turn that way.
			if (pages[2] == null)
				pages[2] = pageStyle.getBgBitmap();
			//上页
			try {
				if (prevPage != null && !prevPage.isRecycled()) {
					prevPage.recycle();
					prevPage = null;
				}
				prevPage = renderPage(pageProvider.getPrevPage(), true);
				pages[1] = prevPage;
			} catch (Exception e) {
				e.printStackTrace();
				PageTracker.trackEvent(CommonLib.appContext, "ERR_BOOKVIEW_PAGEVIEW_ERROR", "err_msg", " 10017 ::: " + e.getMessage());
			}
			if (pages[1] == null)
				pages[1] = pageStyle.getBgBitmap();
			flipPage.setBitmaps(pages[0], pages[1], pages[2]);
			// Setting needsRedraw and requesting a render makes the new bitmaps visible at once.
			setNeedsRedraw(true);
			return true;
		}
	}

	/**
	 * Returns null for a null page or when any drawing step throws. Otherwise it returns a new
	 * RGB_565 bitmap of the current page size. Steps are drawn in order, so later layers (title,
	 * footer, battery, bookmark) paint over the text.
	 */
	public Bitmap renderPage(TextPage page, boolean hasBookmark) {
		Bitmap bm = null;
		if (page != null) {
			try {
				Bitmap pageBitmap = Bitmap.createBitmap(pageStyle.pageWidth, pageStyle.pageHeight, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(pageBitmap);
				canvas.drawColor(pageStyle.bgColor, PorterDuff.Mode.CLEAR);
				drawBackground(canvas);
				drawContent(canvas, page);
				drawTitle(canvas, page);
				drawFooter(canvas, page);
				drawBattery(canvas);
				if (hasBookmark)
					drawBookmark(canvas, page);
				bm = pageBitmap;
			} catch (Exception e) {
				e.printStackTrace();
				PageTracker.trackEvent(CommonLib.appContext, "ERR_BOOKVIEW_PAGEVIEW_ERROR", "err_msg", " 10016 ::: " + e.getMessage());
			}
		}
		return bm;
	}

	private void drawBackground(Canvas canvas) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTextAlign(Paint.Align.LEFT);
		p.setColor(pageStyle.bgColor);
		// The colour fill shows wherever the background bitmap is missing or recycled. The bitmap
		// itself is stretched to the screen size, not the page size.
		canvas.drawRect(0, 0, pageStyle.pageWidth, pageStyle.pageHeight, p);

		Bitmap bgBitmap = pageStyle.getBgBitmap();
		if (null != bgBitmap && !bgBitmap.isRecycled())
			canvas.drawBitmap(bgBitmap, null, new Rect(0, 0, DeviceUtils.getScreenWidth(), DeviceUtils.getScreenHeight()), null);

	}

	private void drawContent(Canvas canvas, TextPage page) {
		int count = page.getLineCount();
		for (int i = 0; i < count; i++) {
			LayoutLine layoutLine = page.getLine(i);
			if (layoutLine != null)
				layoutLine.draw(canvas, pageStyle.textPaint);
		}
	}

	private void runElementAction(final LayoutLine layoutLine) {
		// Only the first element of a line is checked. When it is an AdElement, showAd is posted
		// to the view's UI thread, because this runs from the flip callback.
		if (layoutLine.getElements() != null && !layoutLine.getElements().isEmpty() && layoutLine.getElements().get(0) instanceof AdElement) {
			post(new Runnable() {
				@Override
				public void run() {
					((AdElement) layoutLine.getElements().get(0)).showAd(adContainer);
				}
			});
		}
	}

	private void drawTitle(Canvas canvas, TextPage page) {
		String chapterName = page.getChapter().getChapterName();

		// Caps the title at pageWidth / titleSize characters (integer division). With a width of
		// 1080 and a title size of 40, a 30-character name becomes its first 27 characters plus
		// "...".
		if (chapterName.length() > (pageStyle.pageWidth / pageStyle.titleSize))
			chapterName = chapterName.substring(0, (pageStyle.pageWidth / pageStyle.titleSize)) + "...";
		pageStyle.titlePaint.setTextAlign(Paint.Align.LEFT);
		// The baseline sits one title size below the top margin, so the text's top is roughly at
		// marginTop.
		canvas.drawText(chapterName, pageStyle.marginLeft, pageStyle.marginTop + pageStyle.titleSize, pageStyle.titlePaint);
	}

	private void drawFooter(Canvas canvas, TextPage page) {
		pageStyle.footerPaint.setTextAlign(Paint.Align.RIGHT);
		// Page info is right-aligned so that it ends at the right margin, on a baseline
		// marginBottom above the page bottom.
		canvas.drawText(page.getPageInfo(), pageStyle.pageWidth - pageStyle.marginRight, pageStyle.pageHeight - pageStyle.marginBottom, pageStyle.footerPaint);

		if (ThemeUtils.isNightMode()) {
			// The icon is decoded again on every render, so it always matches the current
			// night-mode setting.
			menuIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.book_view_menu_icon_night);
		} else {
			menuIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.book_view_menu_icon);
		}

		if (menuRect != null && menuIcon != null) {
			// Centres the icon horizontally on the screen. A 60 px icon on a 1080 px screen spans
			// 510 to 570. Vertically it is centred on the footer baseline, raised by 3 dp.
			menuRect.left = DeviceUtils.getScreenWidth() / 2 - menuIcon.getWidth() / 2;
			menuRect.top = pageStyle.pageHeight - pageStyle.marginBottom - menuIcon.getHeight() / 2 - DeviceUtils.dipToPixel(3.0F);
			menuRect.right = DeviceUtils.getScreenWidth() / 2 + menuIcon.getWidth() / 2;
			menuRect.bottom = pageStyle.pageHeight - pageStyle.marginBottom + menuIcon.getHeight() / 2 - DeviceUtils.dipToPixel(3.0F);
			canvas.drawBitmap(menuIcon, null, menuRect, pageStyle.footerPaint);
		}
	}

	private void drawBattery(Canvas canvas) {
		int battery_width = DeviceUtils.dipToPixel(26.0F);//电池的长度
		int battery_height = DeviceUtils.dipToPixel(12.0F);//电池的高度
		int battery_radius = DeviceUtils.dipToPixel(2.0F);

		float left = pageStyle.marginLeft;
		// The battery's top edge is batteryOffset above the footer baseline, and its left edge
		// lines up with the text margin.
		int top = pageStyle.pageHeight - pageStyle.marginBottom - pageStyle.batteryOffset;
		float right = left + battery_width;
		RectF rectf = new RectF(left, top, right, top + battery_height);
		//绘制电池的外边框
		pageStyle.batteryPaint.setStyle(Paint.Style.STROKE);
		pageStyle.batteryPaint.setStrokeWidth(DeviceUtils.dipToPixel(1.0F));

		canvas.drawRoundRect(rectf, battery_radius, battery_radius, pageStyle.batteryPaint);
		//绘制电池右边凸起的小圆角矩形
		RectF rectRight = new RectF(right, top + battery_height / 3, right + DeviceUtils.dipToPixel(2.0F), top + battery_height * 2 / 3);
		pageStyle.batteryPaint.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(rectRight, battery_radius, battery_radius, pageStyle.batteryPaint);
		//绘制电量
		float level = DeviceUtils.getBatteryLevel(getContext());
		int lineWidth = DeviceUtils.dipToPixel(2.0F);
		// The fill is inset by lineWidth on every side, and its width is the inner width scaled by
		// level. At 3 px per dp the body is 78 px, the inner width is 78 − 12 = 66 px, and a level
		// of 0.5 fills 33 px.
		RectF valueRectF = new RectF(rectf.left + lineWidth, rectf.top + lineWidth, rectf.left + lineWidth + (rectf.right - lineWidth - (rectf.left + lineWidth)) * level, rectf.bottom - lineWidth);
		canvas.drawRect(valueRectF, pageStyle.batteryPaint);
	}

	private void drawBookmark(Canvas canvas, TextPage page) {
		try {
			if (pageProvider.hasBookmark(page) && bookmarkIcon != null && !bookmarkIcon.isRecycled()) {
				// Drawn at the top edge, with its right side 50 dp in from the screen's right
				// edge. The provider decides whether this page carries a bookmark.
				canvas.drawBitmap(bookmarkIcon, DeviceUtils.getScreenWidth() - bookmarkIcon.getWidth() - DeviceUtils.dipToPixel(50.0F), 0, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			PageTracker.trackEvent(CommonLib.appContext, "ERR_BOOKVIEW_PAGEVIEW_ERROR", "err_msg", " 10015 ::: " + e.getMessage());
		}
	}

	/**
	 * 按下
	 */
	public void onTouchDown(float x, float y) {
		// Passing x as both the down point and the current point gives a movement of zero, so
		// handleSwipe treats the touch as a tap.
		onTouchDown(x, x, y);
	}

	/**
	 * A swipe that went down at downX and crossed the slop at (x, y): in horizontal mode its
	 * direction decides the turn, and a tap (downX == x) falls to the tap rules.
	 */
	public void onTouchDown(float downX, float x, float y) {
		try {
			// Flags from the previous gesture are cleared before the animation and handleSwipe see
			// this one.
			touchDownX = downX;
			isDragging = false;
			isFlipping = false;
			noPageToTurn = false;
			flipPage.onTouchDown(x, y);
			handleSwipe(x, y);
		} catch (Exception e) {
			e.printStackTrace();
			PageTracker.trackEvent(CommonLib.appContext, "ERR_BOOKVIEW_PAGEVIEW_ERROR", "err_msg", " 10014 ::: " + e.getMessage());
		}
	}

	/**
	 * 移动
	 */
	public void onTouchMove(float x, float y) {
		try {
			// Once startFlip has found no page in the chosen direction, moves are not passed to
			// the animation.
			if (!noPageToTurn) {
				flipPage.onTouchMove(x, y);
			}
		} catch (Exception e) {
			e.printStackTrace();
			PageTracker.trackEvent(CommonLib.appContext, "ERR_BOOKVIEW_PAGEVIEW_ERROR", "err_msg", " 10013 ::: " + e.getMessage());
		}
	}

	/**
	 * 抬起
	 */
	public void onTouchUp(float x, float y) {
		try {
			if (!noPageToTurn) {
				// isDragging remains true while the animation finishes the turn; onFlipEnd clears
				// it.
				isDragging = true;
				flipPage.onTouchUp(x, y);
			} else {
				isDragging = false;
				// turnForward, set by startFlip, tells the provider which end of the book was
				// reached.
				pageProvider.onNoMorePage(turnForward);
			}
		} catch (Exception e) {
			e.printStackTrace();
			PageTracker.trackEvent(CommonLib.appContext, "ERR_BOOKVIEW_PAGEVIEW_ERROR", "err_msg", " 10012 ::: " + e.getMessage());
		}
	}

	/**
	 * 分发点击事件
	 */
	public boolean dispatchTouch(MotionEvent event, TapListener tapListener) {
		// Taps are routed to the current TextPage's own hit testing; returns false when no page is
		// loaded.
		TextPage textPage = pageProvider.getCurrentPage();
		if (textPage != null)
			return textPage.dispatchTouch(event, adContainer, tapListener);
		return false;
	}

	/**
	 * x of the gesture's first contact, compared with the current x to tell a swipe from a tap.
	 */
	private float touchDownX = 0;

	/**
	 * 处理触摸滑动
	 */
	private boolean handleSwipe(float x, float y) {
		try {
			// 正在翻页
			if (isFlipping)
				return true;
			switch (this.flipMode) {
				case SimulationFlipPage: {
					// 点击
					switch ((int) (2 * x / getWidth())) {
						// 左侧，上一页
						case 0: {
							// On the left half, a swipe left (delx below −slop) turns forward. A
							// swipe right or a plain tap turns back.
							float delx = x - touchDownX;
							if (delx > m_touchSlop) {
								if (!startFlip(false))
									return false;
							} else if (delx < -m_touchSlop) {
								if (!startFlip(true))
									return false;
							} else {
								if (!startFlip(false))
									return false;
							}
							break;
						}
						// 右侧，下一页
						case 1: {
							// On the right half the curl always turns forward, whatever the swipe
							// direction.
							if (!startFlip(true))
								return false;
							break;
						}
					}
					break;
				}
				case HorizontalFlipPage:
					// In slide mode the swipe direction wins: right means previous, left means
					// next. Only a movement within the slop falls back to the half-screen tap
					// rule.
					float delx = x - touchDownX;
					if (delx > m_touchSlop) {
						if (!startFlip(false))
							return false;
					} else if (delx < -m_touchSlop) {
						if (!startFlip(true))
							return false;
					} else {
						// 点击
						switch ((int) (2 * x / getWidth())) {
							// 左侧，上一页
							case 0:
								if (!startFlip(false))
									return false;
								break;
							// 右侧，下一页
							case 1:
								if (!startFlip(true))
									return false;
								break;
						}
					}
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			PageTracker.trackEvent(CommonLib.appContext, "ERR_BOOKVIEW_PAGEVIEW_ERROR", "err_msg", " 10011 ::: " + e.getMessage());
		}

		return true;
	}

	/**
	 * 启动翻页动画
	 */
	private boolean startFlip(boolean isNext) {
		// A null neighbour bitmap refuses the turn and records its direction in turnForward.
		// Setting noPageToTurn makes later moves ignored and makes onTouchUp report onNoMorePage.
		if (isNext) {
			if (nextPage != null) {
				isFlipping = true;
				noPageToTurn = false;
				flipPage.startFlip(isNext);
				return true;
			} else {
				turnForward = true;
				noPageToTurn = true;
				isDragging = false;
				return false;
			}
		} else {
			if (prevPage != null) {
				isFlipping = true;
				noPageToTurn = false;
				flipPage.startFlip(isNext);
				return true;
			} else {
				turnForward = false;
				noPageToTurn = true;
				isDragging = false;
				return false;
			}
		}
	}


	private void setNeedsRedraw(boolean needsRedraw) {
		this.needsRedraw = needsRedraw;
		requestRender();
	}

	@Override
	public void onPause() {
		if (isDragging)
			isDragging = false;

		// Texture reset is queued onto the render thread, before super.onPause() pauses it, and
		// uses the GL10 saved in onSurfaceChanged.
		queueEvent(new Runnable() {
			@Override
			public synchronized void run() {
				try {
					if (PageView.this.gl != null) {
						if (PageView.this.leftSheet != null)
							PageView.this.leftSheet.resetTextures(PageView.this.gl);
						if (PageView.this.rightSheet != null)
							PageView.this.rightSheet.resetTextures(PageView.this.gl);
						if (PageView.this.bottomSheet != null)
							PageView.this.bottomSheet.resetTextures(PageView.this.gl);
					}
				} catch (Exception e) {
					e.printStackTrace();
					PageTracker.trackEvent(CommonLib.appContext, "ERR_BOOKVIEW_PAGEVIEW_ERROR", "err_msg", " 10010 ::: " + e.getMessage());
				}
			}
		});
		super.onPause();
	}

	@Override
	public void onDrawFrame(GL10 gl10) {
		if (gl10 != null) {
			try {
				int c = pageStyle.bgColor;
				// Converts each colour channel from 0–255 to GL's 0–1 range, so an opaque white
				// background becomes (1, 1, 1, 1).
				gl10.glClearColor(Color.red(c) / 255.0f, Color.green(c) / 255.0f, Color.blue(c) / 255.0f, Color.alpha(c) / 255.0f);
				gl10.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				// Replace the current matrix with the identity matrix
				gl10.glLoadIdentity();
				if (flipPage != null)
					flipPage.draw(gl10);
				// Clearing the flag also requests one more frame, so a redraw request yields a
				// follow-up frame.
				if (needsRedraw)
					setNeedsRedraw(false);
			} catch (Exception e) {
				e.printStackTrace();
				PageTracker.trackEvent(CommonLib.appContext, "ERR_BOOKVIEW_PAGEVIEW_ERROR", "err_msg", " 10009 ::: " + e.getMessage());
			}
		}
	}

	@Override
	public synchronized void onSurfaceChanged(GL10 gl10, int width, int height) {
		try {
			gl = gl10;
			// The sizes passed in are replaced by the full screen size, so the viewport and pages
			// always match the screen.
			width = DeviceUtils.getScreenWidth();
			height = DeviceUtils.getScreenHeight();

			gl10.glViewport(0, 0, width, height);
			// The projection spans −aspect to +aspect horizontally and −1 to 1 vertically. A
			// 1080×2160 screen gives x from −0.5 to 0.5.
			final float aspectRatio = (float) width / height;
			// select projection matrix
			gl10.glMatrixMode(GL10.GL_PROJECTION);
			// Reset projection matrix
			gl10.glLoadIdentity();
			GLU.gluOrtho2D(gl10, -aspectRatio, aspectRatio, -1.0f, 1.0f);
			// select the modelview matrix
			gl10.glMatrixMode(GL10.GL_MODELVIEW);
			// reset the matrix
			gl10.glLoadIdentity();

			try {
				if (leftSheet != null)
					leftSheet.resetTextures(gl10);
				if (rightSheet != null)
					rightSheet.resetTextures(gl10);
				if (bottomSheet != null)
					bottomSheet.resetTextures(gl10);
			} catch (Exception e) {
				e.printStackTrace();
				PageTracker.trackEvent(CommonLib.appContext, "ERR_BOOKVIEW_PAGEVIEW_ERROR", "err_msg", " 10008 ::: " + e.getMessage());
			}

			// 更新背景
			boolean changeBkg = false;
			Bitmap bkg = pageStyle.getBgBitmap();
			// A background bitmap whose size differs from the screen also forces a reload, even
			// when the page size already matches.
			if (bkg != null && (width != bkg.getWidth() ||
					height != bkg.getHeight()))
				changeBkg = true;
			if (changeBkg || width != pageStyle.pageWidth || height != pageStyle.pageHeight) {
				pageStyle.pageWidth = width;
				pageStyle.pageHeight = height;
				try {
					// The provider reloads with the new page size so pages are laid out again for
					// it.
					pageProvider.reload(true);
				} catch (Exception e) {
					e.printStackTrace();
					PageTracker.trackEvent(CommonLib.appContext, "ERR_BOOKVIEW_PAGEVIEW_ERROR", "err_msg", " 10007 ::: " + e.getMessage());
				}
			}
			if (this.flipPage != null)
				this.flipPage.setSize(width, height);

			// Set directly, without requestRender, because the surface-change callback is already
			// followed by a frame.
			needsRedraw = true;
		} catch (Exception e) {
			e.printStackTrace();
			PageTracker.trackEvent(CommonLib.appContext, "ERR_BOOKVIEW_PAGEVIEW_ERROR", "err_msg", " 10006 ::: " + e.getMessage());
		}

	}

	@Override
	public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
		// One-time GL state for the new context: smooth shading, opaque black clear colour, and no
		// depth test or culling, since the page sheets are flat.
		gl10.glShadeModel(GL10.GL_SMOOTH);
		gl10.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl10.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,
				GL10.GL_FASTEST);
		gl10.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl10.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
		gl10.glHint(GL10.GL_POLYGON_SMOOTH_HINT, GL10.GL_NICEST);

		gl10.glEnable(GL10.GL_LINE_SMOOTH);
		gl10.glDisable(GL10.GL_DEPTH_TEST);
		gl10.glDisable(GL10.GL_CULL_FACE);
	}

	public void release() {
		try {
			if (pageStyle != null) {
				// pageStyle becomes null here, so methods that read it must not run after release.
				pageStyle.release();
				pageStyle = null;
			}

			if (prevPage != null && !prevPage.isRecycled()) {
				prevPage.recycle();
				prevPage = null;
			}
			if (nextPage != null && !nextPage.isRecycled()) {
				nextPage.recycle();
				nextPage = null;
			}
			if (currentPage != null && !currentPage.isRecycled()) {
				currentPage.recycle();
				currentPage = null;
			}
			if (menuIcon != null && !menuIcon.isRecycled()) {
				menuIcon.recycle();
				menuIcon = null;
			}
			// Text fields and the ad container are reset so the released view holds no page data
			// or container reference.
			pageInfo = "";
			pageTextTop = "";
			pageTextBottom = "";
			adContainer = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			PageTracker.trackEvent(CommonLib.appContext, "ERR_BOOKVIEW_PAGEVIEW_ERROR", "err_msg", " 10005 ::: " + e.getMessage());
		}
	}

	/**
	 * Used both for showing ad elements after a flip and for routing touches in dispatchTouch.
	 */
	public void setAdContainer(ViewGroup adContainer) {
		this.adContainer = adContainer;
	}

}
