/*
 * Draws a horizontal track with two round thumbs and lets the user drag them to choose a min and a
 * max int inside an absolute range. A press picks the nearer thumb; moves turn the touch x into a
 * value through the padded track width, and the value is clamped so the min thumb never passes the
 * max thumb. Mapping is linear: a value's x is its fraction of the range times the track width
 * plus the left padding, and xToValue inverts that with rounding. The listener hears only drags
 * that change a value; the setters redraw without calling it.
 */
package com.landaria.videotomp3.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a span of int values between two thumbs. The range is 0..100 until setRangeValues is
 * called, and the selection covers the whole range.
 */
public class RangeSeekBar extends View {

    /** Told whenever a drag moves one of the thumbs. */
    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, Integer minValue, Integer maxValue);
    }

    /**
     * THUMB_NONE means no drag is in progress, so ACTION_MOVE events are ignored.
     */
    private static final int THUMB_NONE = 0;
    private static final int THUMB_MIN = 1;
    private static final int THUMB_MAX = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float lineHeight;

    private int absoluteMinValue = 0;
    private int absoluteMaxValue = 100;
    private int selectedMinValue = 0;
    private int selectedMaxValue = 100;
    private int pressedThumb = THUMB_NONE;
    private OnRangeSeekBarChangeListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in pixels scaled by density so the thumb is 10 dp in radius on every screen;
        // density 2 gives a 20 px radius and a 6 px line.
        thumbRadius = 10 * density;
        lineHeight = 3 * density;
    }

    /** Sets the range and resets the selection to cover all of it; max below min is raised to min. */
    public void setRangeValues(int min, int max) {
        // Fields change before invalidate so the next onDraw maps values with the new range.
        absoluteMinValue = min;
        absoluteMaxValue = Math.max(min, max);
        selectedMinValue = absoluteMinValue;
        selectedMaxValue = absoluteMaxValue;
        invalidate();
    }

    /** Clamped to the range and to at most the selected max. */
    public void setSelectedMinValue(int value) {
        // Bounding by selectedMaxValue rather than absoluteMaxValue keeps min at or below max;
        // with max 40, setSelectedMinValue(70) stores 40.
        selectedMinValue = clamp(value, absoluteMinValue, selectedMaxValue);
        invalidate();
    }

    /** Clamped to the range and to at least the selected min. */
    public void setSelectedMaxValue(int value) {
        // With selected min 30 and range 0..100, setSelectedMaxValue(10) stores 30 and
        // setSelectedMaxValue(150) stores 100.
        selectedMaxValue = clamp(value, selectedMinValue, absoluteMaxValue);
        invalidate();
    }

    public Integer getSelectedMinValue() {
        return selectedMinValue;
    }

    public Integer getSelectedMaxValue() {
        return selectedMaxValue;
    }

    public Integer getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content height fits the thumbs plus padding.
        int wanted = (int) Math.ceil(2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        // Width follows the parent's spec; with density 2 and no padding the wanted height is 40
        // px.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The thumb is chosen once per gesture, so the drag keeps moving it even if the
                // finger ends up nearer the other thumb.
                pressedThumb = nearerThumb(event.getX());
                if (getParent() != null) {
                    // Keeps an enclosing scrolling view from taking over the gesture while the
                    // thumb is dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                // Consuming ACTION_DOWN is what makes the view receive the following MOVE and UP
                // events.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Before layout the track has no width to map x onto, so the move is skipped.
                if (pressedThumb != THUMB_NONE && trackWidth() > 0) {
                    moveThumb(xToValue(event.getX()));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the pressed thumb ends the drag; MOVE events without a new DOWN change
                // nothing.
                pressedThumb = THUMB_NONE;
                setPressed(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Lines and thumbs sit on the vertical middle of the padded area.
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = valueToX(selectedMinValue);
        float maxX = valueToX(selectedMaxValue);

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(lineHeight);
        paint.setColor(Color.GRAY);
        // Draw order sets what covers what: the full track first, then the selected span over it,
        // then the thumbs on top.
        canvas.drawLine(getPaddingLeft(), centerY, getWidth() - getPaddingRight(), centerY, paint);
        paint.setColor(0xFFFF8A00);
        canvas.drawLine(minX, centerY, maxX, centerY, paint);

        paint.setColor(Color.WHITE);
        canvas.drawCircle(minX, centerY, thumbRadius, paint);
        canvas.drawCircle(maxX, centerY, thumbRadius, paint);
    }

    // Picks the thumb nearer to x; on a tie (thumbs on top of each other) picks the one that can
    // still move toward x.
    private int nearerThumb(float x) {
        float minX = valueToX(selectedMinValue);
        float maxX = valueToX(selectedMaxValue);
        float toMin = Math.abs(x - minX);
        float toMax = Math.abs(x - maxX);
        if (toMin < toMax) {
            return THUMB_MIN;
        }
        if (toMax < toMin) {
            return THUMB_MAX;
        }
        // Example: with range 0..100 and both thumbs at 100, the max thumb cannot move right, so
        // the min thumb is picked; with both at 0 and a press to their right, the max thumb is
        // picked.
        return x < minX || selectedMaxValue == absoluteMaxValue ? THUMB_MIN : THUMB_MAX;
    }

    // Moves the pressed thumb and tells the listener when a value changed.
    private void moveThumb(int value) {
        int oldMin = selectedMinValue;
        int oldMax = selectedMaxValue;
        if (pressedThumb == THUMB_MIN) {
            selectedMinValue = clamp(value, absoluteMinValue, selectedMaxValue);
        } else {
            selectedMaxValue = clamp(value, selectedMinValue, absoluteMaxValue);
        }
        // Comparing with the old values keeps moves that land on the same int from calling the
        // listener or redrawing.
        if (oldMin != selectedMinValue || oldMax != selectedMaxValue) {
            invalidate();
            if (listener != null) {
                listener.onRangeSeekBarValuesChanged(this, selectedMinValue, selectedMaxValue);
            }
        }
    }

    // Width left for the track; 0 before layout.
    private int trackWidth() {
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    private float valueToX(int value) {
        int span = absoluteMaxValue - absoluteMinValue;
        // A zero span, min equal to max, would divide by zero, so every value is drawn at the left
        // edge instead.
        float fraction = span == 0 ? 0f : (float) (value - absoluteMinValue) / span;
        return getPaddingLeft() + fraction * trackWidth();
    }

    private int xToValue(float x) {
        int width = trackWidth();
        if (width == 0) {
            return absoluteMinValue;
        }
        float fraction = Math.max(0f, Math.min(1f, (x - getPaddingLeft()) / width));
        // Example: range 0..100, left padding 10, track 200 px; x 110 gives fraction 0.5 and value
        // 50, and any x past the track end clamps to fraction 1 and value 100.
        return absoluteMinValue + (int) Math.round((double) fraction * (absoluteMaxValue - absoluteMinValue));
    }

    private static int clamp(int value, int low, int high) {
        // Callers pass low at or below high, which the ordered fields keep; were low above high,
        // low would be returned.
        return Math.max(low, Math.min(high, value));
    }
}
