/*
 * Handles one touch gesture across onInterceptTouchEvent and onTouchEvent. The intercept step
 * records where the finger went down and takes the gesture once it moves past the touch slop
 * toward an edge the inner WebView cannot scroll past; the touch step then slides the WebView by
 * half the finger's travel. The dragging and refreshing flags are the shared state: while
 * refreshing is set no new pull starts, so the owner must call onRefreshComplete after each pull
 * down.
 */
package com.colossus.common.view.PullRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * A WebView that can be pulled: dragging down while the page is at its top, or up while it is at
 * its bottom, moves the page with the finger; letting go past the threshold calls the listener.
 * A pull down keeps the page moved until onRefreshComplete(); a pull up springs back at once.
 */
public class PullToRefreshWebView extends FrameLayout {

    /**
     * Always the WebView made by the constructor, so callers may cast it back to WebView.
     */
    protected View refreshableView;
    private PullToRefreshListener listener;
    private final int touchSlop;
    private final int threshold;
    private float downY;
    private boolean dragging;
    private boolean refreshing;

    public PullToRefreshWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshableView = new WebView(context);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60 dp in pixels, for example 165 at density 2.75; it is compared with the halved drag,
        // so the finger must travel twice this far.
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
    }

    public View getRefreshableView() {
        return refreshableView;
    }

    public void setPullToRefreshListener(PullToRefreshListener listener) {
        this.listener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        refreshableView.animate().translationY(0).setDuration(200).start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // canScrollVertically(-1) being false means the page is at its top, and (1) at its
                // bottom. This is recomputed on each move until it first turns true, after which
                // the events go to onTouchEvent.
                dragging = !refreshing && ((dy > touchSlop && !refreshableView.canScrollVertically(-1))
                        || (dy < -touchSlop && !refreshableView.canScrollVertically(1)));
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Moving the page by half the finger travel gives the pull resistance: 300 px down
                // moves the page 150 px.
                refreshableView.setTranslationY(dy / 2);
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                // With threshold 165, a 340 px pull gives 170 and starts a refresh, leaving the
                // page moved. With no listener, no refresh ever starts.
                if (listener != null && dy / 2 >= threshold) {
                    refreshing = true;
                    listener.onPullDownToRefresh();
                } else {
                    if (listener != null && dy / 2 <= -threshold) {
                        listener.onPullUpToRefresh();
                    }
                    // A pull up, or any pull short of the threshold, springs back here.
                    onRefreshComplete();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                onRefreshComplete();
                break;
            default:
                break;
        }
        return true;
    }
}
