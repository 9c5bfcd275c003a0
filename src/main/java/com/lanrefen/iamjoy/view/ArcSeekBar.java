/*
 * Draws a 60-degree arc at the top of a circle and maps touches on it to a progress from 0 to 100.
 * onDraw derives the circle's radius and centre from the view width and the thumb size. progressAt
 * uses the same geometry to turn a touch point into an angle, then into a progress. Each change,
 * from setProgress or from touch, goes through updateProgress, which clamps the value, redraws and
 * tells the listener whether the user caused it. A drag is bracketed by start- and stop-tracking
 * callbacks.
 */
package com.lanrefen.iamjoy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar drawn as the top part of a circle as wide as the view: a grey track and an orange
 * progress arc (0-100) with a thumb. Touching the arc sets the progress.
 */
public class ArcSeekBar extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(ArcSeekBar arcSeekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(ArcSeekBar arcSeekBar);

        void onStopTrackingTouch(ArcSeekBar arcSeekBar);
    }

    // Canvas angles: 270 is the top of the circle; the arc spans 60 degrees around it.
    private static final float START_ANGLE = 240;
    /**
     * Progress maps linearly onto this span: 50 sweeps 30 degrees, ending at 270, the top of the
     * circle.
     */
    private static final float SWEEP_ANGLE = 60;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Also the gap left at the sides and top, so the thumb is not cut off by the view edges.
     */
    private final float thumbRadius;
    private int progress;
    private OnSeekArcChangeListener listener;

    public ArcSeekBar(Context context) {
        this(context, null);
    }

    public ArcSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 8 * density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(3 * density);
        trackPaint.setColor(0xFFDDDDDD);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(3 * density);
        progressPaint.setColor(0xFFFF8A00);
        thumbPaint.setColor(Color.WHITE);
        thumbPaint.setShadowLayer(2 * density, 0, 0, 0x66000000);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    private void updateProgress(int value, boolean fromUser) {
        // Clamping pins touches beyond the arc to its nearest end: an angle past 300 degrees gives
        // more than 100 and becomes 100.
        value = Math.max(0, Math.min(100, value));
        progress = value;
        invalidate();
        if (listener != null) {
            // The listener is called on every update, even when the value did not change, so on
            // every move event during a drag.
            listener.onProgressChanged(this, value, fromUser);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getWidth() / 2f - thumbRadius;
        float cx = getWidth() / 2f;
        // The circle's top sits thumbRadius below the view top. Its centre lies further down, so
        // only the upper arc falls inside the view.
        float cy = thumbRadius + radius;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        float sweep = SWEEP_ANGLE * progress / 100f;
        canvas.drawArc(oval, START_ANGLE, sweep, false, progressPaint);
        // The thumb sits at the arc's end. Canvas angles run clockwise from the positive x axis
        // with y pointing down, so cos and sin give the point directly.
        double angle = Math.toRadians(START_ANGLE + sweep);
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)),
                cy + (float) (radius * Math.sin(angle)), thumbRadius * 0.8f, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over a drag that starts on this view.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateProgress(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateProgress(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private int progressAt(float x, float y) {
        float radius = getWidth() / 2f - thumbRadius;
        // atan2 with y pointing down matches Canvas angles. Negative results are shifted into
        // 0-360 so they compare with START_ANGLE.
        double deg = Math.toDegrees(Math.atan2(y - (thumbRadius + radius), x - getWidth() / 2f));
        if (deg < 0) {
            deg += 360;
        }
        // A touch straight above the centre gives 270 degrees, and (270 - 240) * 100 / 60 = 50. A
        // touch below the centre gives an angle of 0 to 180, a negative result, and updateProgress
        // clamps it to 0.
        return (int) Math.round((deg - START_ANGLE) * 100 / SWEEP_ANGLE);
    }
}
