/**
 * Stand-in for the pull-to-refresh library's container: a LinearLayout around one list. Pulling the
 * list down from its top (pull-refresh enabled) calls onRefresh(true); pulling it up at its end
 * (pull-load enabled) calls onLoadMore(false). The list follows the finger and springs back.
 */
package com.andview.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public class XRefreshView extends LinearLayout {

    public interface XRefreshViewListener {
        void onRefresh(boolean isPullDown);

        void onLoadMore(boolean isSilence);

        void onRelease(float direction);
    }

    public static class SimpleXRefreshListener implements XRefreshViewListener {
        @Override
        public void onRefresh(boolean isPullDown) {
        }

        @Override
        public void onLoadMore(boolean isSilence) {
        }

        @Override
        public void onRelease(float direction) {
        }
    }

    private XRefreshViewListener listener;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable;
    private boolean moveHeadWhenDisablePullRefresh = true;
    private boolean refreshing;
    private boolean loading;
    private final int touchSlop;
    private final float threshold;
    private float downY;
    private boolean dragging;

    public XRefreshView(Context context) {
        this(context, null);
    }

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = 50 * context.getResources().getDisplayMetrics().density;
    }

    public void setXRefreshViewListener(XRefreshViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
    }

    public void setMoveHeadWhenDisablePullRefresh(boolean move) {
        moveHeadWhenDisablePullRefresh = move;
    }

    /** true: starts one refresh (onRefresh(false)) once the view is attached. */
    public void setAutoRefresh(boolean autoRefresh) {
        if (!autoRefresh) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (!refreshing) {
                    refreshing = true;
                    listener.onRefresh(false);
                }
            }
        });
    }

    public void stopRefresh() {
        refreshing = false;
        springBack();
    }

    public void stopLoadMore() {
        loading = false;
        springBack();
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    /** Whether a move of dy from the touch-down point starts a pull. */
    private boolean startsPull(float dy) {
        View child = content();
        if (child == null || Math.abs(dy) < touchSlop) {
            return false;
        }
        if (dy > 0) {
            return (pullRefreshEnable || moveHeadWhenDisablePullRefresh) && !refreshing
                    && !child.canScrollVertically(-1);
        }
        return pullLoadEnable && !loading && !child.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && startsPull(ev.getY() - downY)) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - downY;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && startsPull(dy)) {
                    dragging = true;
                }
                if (dragging && content() != null) {
                    // The stub only offsets the list by half the finger's travel; the library also
                    // shows header and footer views for the refresh and load states, which this
                    // stub does not draw.
                    content().setTranslationY(dy / 2);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    release(dy / 2);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void release(float offset) {
        listener.onRelease(offset);
        if (offset >= threshold && pullRefreshEnable && !refreshing) {
            refreshing = true;
            listener.onRefresh(true);
        } else if (offset <= -threshold && pullLoadEnable && !loading) {
            loading = true;
            listener.onLoadMore(false);
        }
        springBack();
    }

    private void springBack() {
        View child = content();
        if (child != null && child.getTranslationY() != 0) {
            child.animate().translationY(0).setDuration(200).start();
        }
    }
}
