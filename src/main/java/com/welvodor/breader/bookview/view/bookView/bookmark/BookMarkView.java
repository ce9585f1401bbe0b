/*
 * A full-screen overlay that animates a pull-down gesture for adding or deleting a bookmark on a
 * page snapshot. show() calls resetState to store the page bitmap, the mode and the touch start,
 * and the host then forwards touch events to handleTouch, which turns the downward drag into
 * positions for the page, the hint text and the mark and sets which way the mark fades and the
 * arrow turns. onDraw paints one frame and steps the fade and rotation, posting another redraw
 * until both settle. After release, each frame calls advanceAnimation, which slides content up,
 * waits a few frames, notifies the listener for a committed action and hides the view with two 100
 * ms delays.
 */
package com.welvodor.breader.bookview.view.bookView.bookmark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.colossus.common.CommonLib;
import com.colossus.common.utils.DeviceUtils;
import com.welvodor.breader.bookview.R;
import com.welvodor.breader.commonlib.tracking.PageTracker;

public class BookMarkView extends View
{
    /**
     * Hint text size in pixels; textYMax and the arrow's vertical placement are computed from it.
     */
    private final float textSize = DeviceUtils.dipToPixel(15.0f);
    private final int defaultIndex = -1;
    /**
     * Filled from the screen size in initViews, not from measured layout, so all positions assume
     * the view covers the whole screen.
     */
    private int viewHeight = 0, viewWidth = 0;//控件宽高
    private String tipText = "";//文本提示
    private final int backgroundColor = 0xff999999;//控件背景颜色

    private Bitmap markBitmap = null, markPressedBitmap = null;//书签以及选中书签
    private Bitmap arrowBitmap = null;//箭头
    private Bitmap shadowBitmap = null;//阴影.
    private Paint markPaint = null;//书签画笔
    private int alpha = 0;//书签透明度
    /**
     * onDraw moves alpha by 50 per frame in this direction: 1 takes 0 to 255 in six frames (the
     * sixth step gives 300, clamped to 255), -1 goes back down, 0 holds.
     */
    private int alphaState = 0;//透明度状态 0 ,1 ++ ,-1 --
    private Matrix rotateMatrix = null;//旋转矩阵
    private Matrix canvasMatrix = null;
    /**
     * Kept between 0 and 180 and stepped by 36 per frame, so a full turn takes five frames;
     * arrowState gives the direction the same way as alphaState.
     */
    private float arrowAngle = 0;//箭头旋转角度
    private int arrowState = 0;//箭头状态 0，1 ++ ,-1 --
    private boolean isDeleteMode = false;//是否删除书签

    private Paint textPaint = null;//文本画笔


    ///////////////////////////////////////////////////
    //事件相关
    private Bitmap pageBitmap;//页面图片
    /**
     * pageTop is how far the page bitmap is pushed down from the top edge; pageTopMax, set in
     * resetState to a third of the screen height, caps it during the drag.
     */
    private float pageTop = 0, pageLeft = 0, pageTopStart = 0, pageTopMax = 0;//页面
    private float markY = 0, markX = 0;//书签
    /**
     * The Start values are the positions at the beginning of a gesture, and the Max values are
     * where dragging clamps the text and mark.
     */
    private float textY = 0, textX = 0, textYStart = 0, textYMax = 0, markYStart = 0, markYMax = 0;
    /**
     * -1 means no start point yet; the first ACTION_MOVE then records the finger position instead
     * of moving anything.
     */
    private float touchStartY = -1;//触屏点
    private float markHeight = 0;//符号 高度
    /**
     * Equal to the pressed mark's height; a drag offset (finger distance divided by 3) above this
     * commits the add or delete on release.
     */
    private float dragThreshold = 0;//触发阀值

    private boolean isReleased = false;//是否已松手

    ///////////////////////////////////////////////////
    private final int STATE_ADD = 0, STATE_CANCEL_ADD = 1, STATE_DELETE = 2, STATE_CANCEL_DELETE = 3;
    private int action = -1;//动作状态
    /**
     * Pixels per frame for the release slide; on release it is raised to offset/5 when that is
     * larger, and nothing lowers it again.
     */
    private float scrollSpeed = DeviceUtils.dipToPixel(20);//滑动速度
    /**
     * Frames counted once the page is back at the top; advanceAnimation finishes when it passes 3.
     */
    private int stepCount = 0;//步骤方案

    private BookMarkListener listener;

    public void setListener(BookMarkListener listener)
    {
        this.listener = listener;
    }

    public BookMarkView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public BookMarkView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Lets onDraw run for this view, since all its content is drawn by hand there.
        setWillNotDraw(false);
        initViews();
    }

    public boolean isShowing()
    {
        return getVisibility() == VISIBLE;
    }

    /**
     * 初始化
     */
    private void initViews()
    {
        try
        {
            // The pressed icon is drawn over the plain one with markPaint's alpha, so fading alpha
            // blends between the two images.
            markBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.bk_book_mark_icon);
            markPressedBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.bk_book_mark_icon_h);
            arrowBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.bk_book_mark_down_arrow);
            shadowBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.bk_book_mark_shadow);
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(textSize);
            viewWidth = DeviceUtils.getScreenWidth();
            viewHeight = DeviceUtils.getScreenHeight();
            markPaint = new Paint();
            rotateMatrix = new Matrix();
            // Mark height drives the drag threshold, the hidden starting position above the top
            // edge and the text's resting height.
            markHeight = markPressedBitmap.getHeight();
            dragThreshold = markHeight;

        }catch (Exception e)
        {
            // Failures are logged and reported with a numeric code; fields left null here make
            // later drawing throw into onDraw's own catch.
            e.printStackTrace();
            PageTracker.onEvent(CommonLib.appContext,
                    "ERR_BOOKVIEW_BOOKMARK_ERROR",
                    "err_msg", " 20001 ::: " + e.getMessage());
        }
    }

    /**
     * Returns all gesture fields to their starting values; show calls it before the view becomes
     * visible, so it must run before the first handleTouch.
     */
    private void resetState(Bitmap bitmap, boolean isDeleteMode, float eventY)
    {
        pageBitmap = bitmap;
        this.isDeleteMode = isDeleteMode;
        //重置状态
        isReleased = false;
        action = -1;
        stepCount = 0;
        touchStartY = eventY;
        arrowAngle = 0;
        //////////////////////////////
        //状态
        if (isDeleteMode)
        {
            alpha = 255;
            markPaint.setAlpha(alpha);
            tipText = "下拉删除书签";
        } else
        {
            alpha = 0;
            markPaint.setAlpha(alpha);
            tipText = "下拉添加书签";
        }
        //页面
        pageTop = 0;
        // Integer division of the screen height; for example 1920 gives a page cap of 640 pixels.
        pageTopMax = viewHeight / 3;
        pageTopStart = 0;

        //书签
        markYMax = 0;
        // Places the mark 50 dp in from the right edge; the hint text is then laid out to its
        // left.
        markX = viewWidth - markPressedBitmap.getWidth() - DeviceUtils.dipToPixel(50);

        //文本
        textYMax = (markHeight - textSize) / 2;
        textY = textYMax - markHeight;
        textYStart = textY;
        // Measured once from the starting hint; later hint swaps in handleTouch keep this x
        // position.
        textX = markX - textPaint.measureText(tipText, 0, tipText.length()) - DeviceUtils.dipToPixel(20);
        //判断添加还是 删除书签
        if (isDeleteMode)
        {
            // Delete mode starts with the existing mark visible at the top edge; add mode starts
            // it fully hidden above the view.
            markY = 0;
            markYStart = 0;
        } else
        {
            markY = -markHeight;
            markYStart = -markHeight;
        }
    }

    /**
     * Returns true for every event and posts a redraw after each one; ACTION_DOWN changes nothing
     * because the start point comes from show.
     */
    public boolean handleTouch(MotionEvent event)
    {
        try
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (-1 == touchStartY)
                        touchStartY = event.getY();
                    else
                    {
                        // The drag is damped to a third: a 300-pixel finger move gives offset 100,
                        // which with a 90-pixel threshold already reads as "release to act".
                        float offset = (event.getY() - touchStartY) / 3;
                        if (offset > 0)//向下拖动
                        {
                            // In delete mode the mark stays at the top edge and only the text and
                            // page move; past the threshold the pressed icon fades out and the
                            // arrow turns to 180.
                            if (isDeleteMode)//删除书签模式
                            {
                                if (offset > dragThreshold)
                                {
                                    alphaState = -1;
                                    arrowState = 1;
                                    tipText = "松开删除书签";
                                } else
                                {
                                    alphaState = 1;
                                    arrowState = -1;
                                    tipText = "下拉删除书签";
                                }
                                //文本动画
                                textY = textYStart + offset;
                                if (textY > textYMax)
                                    textY = textYMax;
                                pageTop = pageTopStart + offset;
                                if (pageTop > pageTopMax)
                                    pageTop = pageTopMax;
                            } else//增加书签模式
                            {
                                // In add mode the mark drops in with the drag, clamped at markYMax
                                // (0), and past the threshold the pressed icon fades in.
                                if (offset > dragThreshold)
                                {
                                    alphaState = 1;
                                    arrowState = 1;
                                    tipText = "松开添加书签";
                                } else
                                {
                                    alphaState = -1;
                                    arrowState = -1;
                                    tipText = "下拉添加书签";
                                }
                                //书签动画处理.
                                markY = markYStart + offset;
                                if (markY > markYMax)
                                    markY = markYMax;
                                //文本动画处理
                                textY = textYStart + offset;
                                if (textY > textYMax)
                                    textY = textYMax;
                                pageTop = pageTopStart + offset;
                                if (pageTop > pageTopMax)
                                    pageTop = pageTopMax;
                            }

                        } else
                        {
                            // Dragging back up to or past the start snaps every position and the
                            // alpha straight back to their start values, with no animated fade.
                            alphaState = 0;
                            if (isDeleteMode)
                            {
                                alpha = 255;
                                markPaint.setAlpha(alpha);
                                tipText = "下拉删除书签";
                            } else
                            {
                                alpha = 0;
                                markPaint.setAlpha(alpha);
                                tipText = "下拉添加书签";
                            }
                            markY = markYStart;
                            textY = textYStart;
                            pageTop = pageTopStart;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // With no move since show(-1), there was no pull.
                    float offset = -1 == touchStartY ? 0 : (event.getY() - touchStartY) / 3;
                    isReleased = true;
                    // A longer pull slides away faster: offset 150 gives 30 pixels per frame if
                    // that beats the current speed.
                    scrollSpeed = offset / 5 > scrollSpeed ? offset / 5 : scrollSpeed;
                    if (isDeleteMode)//删除书签模式
                    {
                        // The result is fixed here from the final offset alone; alpha and arrow
                        // jump straight to their end values because onDraw skips fading once
                        // released.
                        if (offset > dragThreshold)
                        {
                            action = STATE_DELETE;
                            arrowState = 0;
                            arrowAngle = 180;
                            alphaState = 0;
                            alpha = 0;
                            markPaint.setAlpha(alpha);
                        } else
                        {
                            action = STATE_CANCEL_DELETE;
                            arrowState = 0;
                            arrowAngle = 0;
                            alphaState = 0;
                            alpha = 255;
                            markPaint.setAlpha(alpha);
                        }
                    } else//增加书签模式
                    {
                        if (offset > dragThreshold)
                        {
                            action = STATE_ADD;
                            arrowState = 0;
                            arrowAngle = 180;
                            alphaState = 0;
                            alpha = 255;
                            markPaint.setAlpha(alpha);
                        } else
                        {
                            action = STATE_CANCEL_ADD;
                            arrowState = 0;
                            arrowAngle = 0;
                            alphaState = 0;
                            alpha = 0;
                            markPaint.setAlpha(alpha);
                        }
                    }
                    break;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            PageTracker.onEvent(CommonLib.appContext,
                    "ERR_BOOKVIEW_BOOKMARK_ERROR",
                    "err_msg", " 20002 ::: " + e.getMessage());
        }
        // Runs even after a caught exception, so the view repaints whatever state the fields
        // reached.
        redraw();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        try
        {
            // The canvas's first matrix is kept so it can be put back after the rotated arrow is
            // drawn.
            if (null == canvasMatrix)
                canvasMatrix = canvas.getMatrix();
            //绘制背景.
            canvas.drawColor(backgroundColor);
            //绘制文字
            canvas.drawText(tipText, textX, textY + textSize, textPaint);
            //绘制阴影
            if (null != shadowBitmap)
            {
                // Tiles the shadow across the width so it sits just above the page's top edge and
                // moves with pageTop.
                for (float i = pageLeft; i < viewWidth; i += shadowBitmap.getWidth())
                    canvas.drawBitmap(shadowBitmap, i, pageTop - shadowBitmap.getHeight(), null);
            }
            //绘制页面
            canvas.drawBitmap(pageBitmap, pageLeft, pageTop, null);
            //绘制书签
            canvas.drawBitmap(markBitmap, markX, markY, null);
            // Drawn over the plain mark with markPaint's alpha, so alpha 0 shows only the plain
            // icon and 255 only the pressed one.
            canvas.drawBitmap(markPressedBitmap, markX, markY, markPaint);
            //绘制箭头.
            try
            {
                if (null != arrowBitmap && !arrowBitmap.isRecycled())
                {
                    // The pivot equals the centre of the arrow bitmap drawn below, so the arrow
                    // spins in place beside the text.
                    rotateMatrix.setRotate(arrowAngle, textX - arrowBitmap.getWidth() / 2 - DeviceUtils.dipToPixel(4), textY + textSize / 2 + DeviceUtils.dipToPixel(1.5f));
                    canvas.setMatrix(rotateMatrix);
                    canvas.drawBitmap(arrowBitmap, textX - arrowBitmap.getWidth() - DeviceUtils.dipToPixel(4), textY + (textSize - arrowBitmap.getHeight()) / 2 + DeviceUtils.dipToPixel(1.5f), null);
                    // Restores the saved matrix so later drawing is not rotated.
                    canvas.setMatrix(canvasMatrix);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                PageTracker.onEvent(CommonLib.appContext,
                        "ERR_BOOKVIEW_BOOKMARK_ERROR",
                        "err_msg", " 20003 ::: " + e.getMessage());
            }
            // Once released, this frame's redraw is requested by advanceAnimation, and the fade
            // and rotation steps below are skipped.
            if (isReleased)
            {
                advanceAnimation();
                return;
            }

            // Stays false when both the fade and the rotation have settled, which stops the redraw
            // chain until the next touch.
            boolean isDirty = false;
            if (-1 == alphaState)
            {
                if (0 == alpha)
                {
                    alphaState = 0;
                } else
                {
                    // Steps by 50 and clamps at 0, then clears the direction so later frames stop.
                    alpha -= 50;
                    if (alpha <= 0)
                    {
                        alpha = 0;
                        alphaState = 0;
                    }
                    markPaint.setAlpha(alpha);
                    isDirty = true;
                }
            } else if (1 == alphaState)
            {
                if (255 == alpha)
                {
                    alphaState = 0;
                } else
                {
                    alpha += 50;
                    if (alpha >= 255)
                    {
                        alpha = 255;
                        alphaState = 0;
                    }
                    markPaint.setAlpha(alpha);
                    isDirty = true;
                }
            }

            // The arrow follows the same pattern as the fade, moving 36 degrees per frame toward 0
            // or 180.
            if (-1 == arrowState)
            {
                if (0 != arrowAngle)
                {
                    arrowAngle -= 36;
                    if (arrowAngle <= 0)
                    {
                        arrowAngle = 0;
                        arrowState = 0;
                    }
                    isDirty = true;
                } else
                {
                    arrowState = 0;
                }
            } else if (1 == arrowState)
            {
                if (180 != arrowAngle)
                {
                    arrowAngle += 36;
                    if (arrowAngle >= 180)
                    {
                        arrowAngle = 180;
                        arrowState = 0;
                    }
                    isDirty = true;
                } else
                {
                    arrowState = 0;
                }
            }

            if (isDirty)
                redraw();

        } catch (Exception e)
        {
            e.printStackTrace();
            PageTracker.onEvent(CommonLib.appContext,
                    "ERR_BOOKVIEW_BOOKMARK_ERROR",
                    "err_msg", " 20004 ::: " + e.getMessage());
            // Forcing pageTop to 0 makes advanceAnimation count finishing frames, so a drawing
            // failure after release still leads to hiding and the callbacks.
            if (isReleased)
            {
                pageTop = 0;
                advanceAnimation();
            }
        }
    }

    /**
     * Called from onDraw once per frame after release. While stepCount is 0 it slides content up;
     * after the page reaches the top it counts frames and, on the third frame after that, calls
     * the listener and hides.
     */
    private void advanceAnimation()
    {
        // Counting happens at the start of the frame, so the slide frame that brings pageTop to 0
        // still draws before counting begins.
        if (pageTop <= 0)
            stepCount++;

        if (0 == stepCount)
        {
            switch (action)
            {
                // A committed add or a cancelled delete leaves the mark showing at the top and
                // slides only the text and the page up.
                case STATE_ADD:
                case STATE_CANCEL_DELETE:
                    textY -= scrollSpeed;
                    pageTop -= scrollSpeed;
                    if (pageTop < 0)
                        pageTop = 0;
                    break;
                // A cancelled add or a committed delete also slides the mark up out of view.
                case STATE_CANCEL_ADD:
                case STATE_DELETE:
                    markY -= scrollSpeed;
                    textY -= scrollSpeed;
                    pageTop -= scrollSpeed;
                    if (pageTop < 0)
                        pageTop = 0;
                    break;
                default:
                    break;
            }

            redraw();
        } else if (stepCount > 3)//动画结束
        {
            // Only committed actions reach the listener; the cancel states just hide.
            switch (action)
            {
                case STATE_ADD:
                    if (null != listener)
                        listener.onAddBookmark();
                    break;
                case STATE_DELETE:
                    if (null != listener)
                        listener.onDeleteBookmark();
                    break;
            }
            // No redraw is posted here, and the released flag is cleared, so the frame chain ends
            // with this call.
            isReleased = false;
            hideDelayed();
        } else//中间过度
        {
            // Paired with the increment at the top, each of these frames adds 2: 1 becomes 2, then
            // 3 becomes 4, and the next frame reaches 5 and finishes.
            stepCount++;
            redraw();
        }
    }

    /**
     * postInvalidate schedules onDraw on the UI thread and may be called from other threads.
     */
    private void redraw()
    {
        this.postInvalidate();
    }

    /**
     * release resource
     */
    public void recycleBitmaps()
    {
        // Also recycles the page bitmap handed in by show, so the caller must not use that bitmap
        // afterwards; nothing here decodes the icons again.
        if (null != markPressedBitmap && !markPressedBitmap.isRecycled()) {
            markPressedBitmap.recycle();
            markPressedBitmap = null;
        }
        if (null != markBitmap && !markBitmap.isRecycled()) {
            markBitmap.recycle();
            markBitmap = null;
        }
        if (null != arrowBitmap && !arrowBitmap.isRecycled()) {
            arrowBitmap.recycle();
            arrowBitmap = null;
        }
        if (null != shadowBitmap && !shadowBitmap.isRecycled()) {
            shadowBitmap.recycle();
            shadowBitmap = null;
        }
        if (null != pageBitmap && !pageBitmap.isRecycled()) {
            pageBitmap.recycle();
            pageBitmap = null;
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // No bitmaps are released on detach; recycleBitmaps has to be called separately for that.
        super.onDetachedFromWindow();
    }

    /**
     * 显示 书签界面.
     *
     * @param isDeleteMode 是否删除模式
     */
    public void show(Bitmap pageBitmap, boolean isDeleteMode, float eventY)
    {
        // eventY becomes the drag start; passing -1 makes the first move event set it instead.
        resetState(pageBitmap, isDeleteMode, eventY);
        setVisibility(VISIBLE);
    }

    /**
     * 延时隐藏 掩藏该View
     */
    private void hideDelayed()
    {
        try
        {
            // Hides after 100 ms on the main thread, and the listener hears onHideFinished 100 ms
            // after that.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        setVisibility(INVISIBLE);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        PageTracker.onEvent(CommonLib.appContext,
                                "ERR_BOOKVIEW_BOOKMARK_ERROR",
                                "err_msg", " 20005 ::: " + e.getMessage());
                    }

                    //延时通知事件回调
                    try {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (null != listener)//回调 结束事件
                                    listener.onHideFinished();
                            }
                        }, 100);
                    } catch (Exception e) {
                        e.printStackTrace();
                        PageTracker.onEvent(CommonLib.appContext,
                                "ERR_BOOKVIEW_BOOKMARK_ERROR",
                                "err_msg", " 20006 ::: " + e.getMessage());
                        // If posting the second delay fails, the listener is told at once so it
                        // still gets onHideFinished.
                        if (null != listener)
                            listener.onHideFinished();
                    }
                }
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
            PageTracker.onEvent(CommonLib.appContext,
                    "ERR_BOOKVIEW_BOOKMARK_ERROR",
                    "err_msg", " 20007 ::: " + e.getMessage());
            // Fallback when the first post fails: hide and notify right away without any delay.
            try {
                setVisibility(INVISIBLE);
            } catch (Exception exception) {
                exception.printStackTrace();
                PageTracker.onEvent(CommonLib.appContext,
                        "ERR_BOOKVIEW_BOOKMARK_ERROR",
                        "err_msg", " 20008 ::: " + exception.getMessage());
            }
            if (null != listener)
                listener.onHideFinished();
        }
    }
}
