/**
 * Stand-in for the auto-scrolling banner pager library: a ViewPager that moves to the next page
 * every interval, wraps to the first page at the end in cycle mode, can pause while touched, and
 * in the cycle border mode turns a swipe past either end into a jump to the other end.
 */
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class AutoScrollViewPager extends ViewPager {

    public static final int SLIDE_BORDER_MODE_CYCLE = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long interval = 1500;
    private boolean cycle = true;
    private boolean stopScrollWhenTouch = true;
    private boolean borderCycle;
    private boolean autoScroll;
    private boolean stoppedByTouch;
    private float downX;

    private final Runnable scroller = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoScroll(int delayTimeInMills) {
        autoScroll = true;
        handler.removeCallbacks(scroller);
        handler.postDelayed(scroller, delayTimeInMills);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
        this.stopScrollWhenTouch = stopScrollWhenTouch;
    }

    public void setSlideBorderMode(int slideBorderMode) {
        borderCycle = slideBorderMode == SLIDE_BORDER_MODE_CYCLE;
    }

    private int pageCount() {
        PagerAdapter adapter = getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    private void scrollOnce() {
        int count = pageCount();
        if (count <= 1) {
            return;
        }
        int next = getCurrentItem() + 1;
        if (next < count) {
            setCurrentItem(next, true);
        } else if (cycle) {
            // This stub always wraps to page 0 without animation; the library's own wrap follows
            // its border-animation setting, which animates by default.
            setCurrentItem(0, false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (stopScrollWhenTouch) {
            if (action == MotionEvent.ACTION_DOWN && autoScroll) {
                stoppedByTouch = true;
                autoScroll = false;
                handler.removeCallbacks(scroller);
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    && stoppedByTouch) {
                stoppedByTouch = false;
                startAutoScroll((int) interval);
            }
        }
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        }
        int before = getCurrentItem();
        boolean handled = super.dispatchTouchEvent(ev);
        if (borderCycle && action == MotionEvent.ACTION_UP && getCurrentItem() == before) {
            wrapAtBorder(ev.getX() - downX);
        }
        return handled;
    }

    /** A swipe that could not move past the last page shows the first, and past the first the last. */
    private void wrapAtBorder(float dx) {
        int count = pageCount();
        int current = getCurrentItem();
        if (count <= 1 || Math.abs(dx) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            return;
        }
        if (current == count - 1 && dx < 0) {
            setCurrentItem(0, false);
        } else if (current == 0 && dx > 0) {
            setCurrentItem(count - 1, false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScroll) {
            handler.removeCallbacks(scroller);
            handler.postDelayed(scroller, interval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(scroller);
        super.onDetachedFromWindow();
    }
}
