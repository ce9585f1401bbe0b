package com.welvodor.breader.bookview.view.bookView.flipAnim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.welvodor.breader.bookview.view.bookView.pageView.PageSheet;

import javax.microedition.khronos.opengles.GL10;

/**
 * A page turn between three page bitmaps: current, previous and next. The turning edge is
 * `edge`, a screen x: a forward turn moves the current page's edge from the right side (width)
 * to -width, a backward turn brings the previous page's edge from -width back to width. Touches
 * and a ValueAnimator on the main looper move the edge; draw(GL10) only renders the state.
 * After a completed turn the slots are rotated here, and the listener supplies the newly exposed
 * page through setBitmaps.
 */
public abstract class FlipPage {

    public enum FlipPageMode {
        SimulationFlipPage, HorizontalFlipPage
    }

    private static final long DURATION = 300;

    protected int width, height;
    /**
     * left shows the previous page, right the current one and bottom the next one.
     */
    protected final PageSheet leftSheet, rightSheet, bottomSheet;
    private Bitmap current, prev, next;
    private FlipPageListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ValueAnimator animator;

    protected volatile boolean flipping;
    protected volatile boolean forward;
    protected volatile float edge;
    private float downX;
    private boolean moved;

    protected FlipPage(int width, int height, PageSheet left, PageSheet right, PageSheet bottom) {
        this.width = width;
        this.height = height;
        this.leftSheet = left;
        this.rightSheet = right;
        this.bottomSheet = bottom;
    }

    /**
     * A null argument keeps that slot.
     */
    public void setBitmaps(Bitmap current, Bitmap prev, Bitmap next) {
        if (current != null) {
            this.current = current;
        }
        if (prev != null) {
            this.prev = prev;
        }
        if (next != null) {
            this.next = next;
        }
        bindSheets();
    }

    private void bindSheets() {
        rightSheet.setBitmap(current);
        leftSheet.setBitmap(prev);
        bottomSheet.setBitmap(next);
    }

    public void setListener(FlipPageListener listener) {
        this.listener = listener;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void onTouchDown(float x, float y) {
        downX = x;
        moved = false;
    }

    /**
     * Arms a turn; the edge starts at the side the page comes from.
     */
    public void startFlip(boolean isNext) {
        if (animator != null) {
            animator.cancel();
        }
        forward = isNext;
        edge = isNext ? width : -width;
        flipping = true;
        if (listener != null) {
            listener.onFullScreenChange(true);
        }
    }

    public void onTouchMove(float x, float y) {
        if (!flipping || (animator != null && animator.isRunning())) {
            return;
        }
        moved = true;
        float dx = x - downX;
        edge = forward ? Math.min(width, width + dx * 2) : Math.max(-width, -width + dx * 2);
        redraw();
    }

    /**
     * A tap completes the armed turn; a drag completes it when it went the turn's way.
     */
    public void onTouchUp(float x, float y) {
        if (!flipping || (animator != null && animator.isRunning())) {
            return;
        }
        float dx = x - downX;
        boolean complete = !moved || (forward ? dx < 0 : dx > 0);
        final float target = forward == complete ? -width : width;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                animateTo(target, complete);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            mainHandler.post(run);
        }
    }

    private void animateTo(float target, final boolean flipped) {
        long duration = Math.max(60, (long) (DURATION * Math.abs(target - edge) / (2f * Math.max(1, width))));
        animator = ValueAnimator.ofFloat(edge, target);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                edge = (Float) animation.getAnimatedValue();
                redraw();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finish(flipped);
            }
        });
        animator.start();
    }

    private void finish(boolean flipped) {
        boolean goNext = forward;
        if (flipped) {
            if (goNext) {
                prev = current;
                current = next;
            } else {
                next = current;
                current = prev;
            }
            bindSheets();
        }
        flipping = false;
        if (listener != null) {
            listener.onFlipComplete(flipped, goNext);
            listener.onFlipEnd();
        }
        redraw();
    }

    private void redraw() {
        if (listener != null) {
            listener.onRedraw();
        }
    }

    public void release() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
        listener = null;
        current = prev = next = null;
    }

    /**
     * Renders the current state on the GL thread.
     */
    public void draw(GL10 gl) {
        if (!flipping) {
            rightSheet.drawStrip(gl, width, height, 0, width, 0);
        } else if (forward) {
            drawTurn(gl, rightSheet, bottomSheet, edge);
        } else {
            drawTurn(gl, leftSheet, rightSheet, edge);
        }
    }

    /**
     * Draws `top` turning away over `under` with its edge at screen x `edge`.
     */
    protected abstract void drawTurn(GL10 gl, PageSheet top, PageSheet under, float edge);
}
