/*
 * Draws a timeline bar for one video and lets the user drag two handles to mark a start and an end
 * as fractions of it. The length comes from the file's metadata in setVideoPath and is used only
 * to turn a handle's fraction into milliseconds for the listener. A press must land within
 * touchSlop of a handle to start a drag; moves map the touch x onto the padded bar width and are
 * clamped so the handles never cross. reset returns handles and length to their starting state.
 */
package com.landaria.videotomp3.view.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Bar under the video with two handles that pick a span of it. The handles' places are fractions
 * 0..1 of the video length, 0 and 1 at first.
 */
public class VideoTimelineView extends View {

    /** Told while a handle is dragged; which is 0 for the left handle, 1 for the right. */
    public interface OnProgressChangeListener {
        void onProgressChanged(int which, long position);
    }

    private static final int HANDLE_NONE = -1;
    private static final int HANDLE_LEFT = 0;
    private static final int HANDLE_RIGHT = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleWidth;
    /**
     * 24 dp, wider than the 8 dp handle, so a press beside a handle still grabs it.
     */
    private final float touchSlop;

    /**
     * 0 until setVideoPath reads a duration; while it is 0 the listener is told position 0.
     */
    private long videoLength;
    private float leftProgress = 0f;
    private float rightProgress = 1f;
    private int pressedHandle = HANDLE_NONE;
    private OnProgressChangeListener listener;

    public VideoTimelineView(Context context) {
        this(context, null);
    }

    public VideoTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        handleWidth = 8 * density;
        touchSlop = 24 * density;
    }

    /** Reads the video's length in ms; 0 when the file cannot be read. */
    public void setVideoPath(String path) {
        // Cleared first so a failed read does not keep the previous video's length.
        videoLength = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                // The metadata duration is a millisecond count held as text.
                videoLength = Long.parseLong(duration);
            }
        } catch (Exception e) {
            videoLength = 0;
        } finally {
            try {
                // Runs whether or not the read failed, so the retriever's native resources are
                // always freed.
                retriever.release();
            } catch (Exception ignored) {
                // Nothing left to free.
            }
        }
        // A new path leaves the handles where they were; only reset puts them back at 0 and 1.
        invalidate();
    }

    /** Video length in milliseconds. */
    public long getVideoLength() {
        return videoLength;
    }

    /** Puts the handles back at 0 and 1 and the length to 0. */
    public void reset() {
        leftProgress = 0f;
        rightProgress = 1f;
        videoLength = 0;
        pressedHandle = HANDLE_NONE;
        invalidate();
    }

    public float getLeftProgress() {
        return leftProgress;
    }

    public float getRightProgress() {
        return rightProgress;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content height is a fixed bar height plus padding.
        int wanted = (int) Math.ceil(40 * getResources().getDisplayMetrics().density)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedHandle = handleAt(x);
                if (pressedHandle == HANDLE_NONE) {
                    // Not consuming a press away from both handles lets the parent have it, and
                    // this view gets no more events of that gesture.
                    return false;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedHandle == HANDLE_NONE) {
                    return false;
                }
                // Before layout barWidth is 0 and xToProgress would divide by it, so the move is
                // skipped.
                if (barWidth() > 0) {
                    moveHandle(xToProgress(x));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = pressedHandle != HANDLE_NONE;
                pressedHandle = HANDLE_NONE;
                // UP and CANCEL are consumed only when this view was dragging.
                return wasDragging;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float leftX = progressToX(leftProgress);
        float rightX = progressToX(rightProgress);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        // Draw order sets what covers what: the padded full bar first, the selected span over it,
        // then the handles on top.
        canvas.drawRect(getPaddingLeft(), top, getWidth() - getPaddingRight(), bottom, paint);
        paint.setColor(0x66FF8A00);
        canvas.drawRect(leftX, top, rightX, bottom, paint);

        // The left handle sits just inside its place, the right one just before it.
        paint.setColor(0xFFFF8A00);
        canvas.drawRect(leftX, top, leftX + handleWidth, bottom, paint);
        canvas.drawRect(rightX - handleWidth, top, rightX, bottom, paint);
    }

    // The handle nearer to x if it is within the touch slop, else HANDLE_NONE. On a tie (handles
    // on top of each other) the one that can still move toward x wins.
    private int handleAt(float x) {
        float leftX = progressToX(leftProgress);
        float rightX = progressToX(rightProgress);
        float toLeft = Math.abs(x - leftX);
        float toRight = Math.abs(x - rightX);
        int handle;
        if (toLeft < toRight) {
            handle = HANDLE_LEFT;
        } else if (toRight < toLeft) {
            handle = HANDLE_RIGHT;
        } else {
            // Example: with both handles at 1 the right one cannot move further right, so the left
            // handle is picked even for a press to their right.
            handle = x < leftX || rightProgress >= 1f ? HANDLE_LEFT : HANDLE_RIGHT;
        }
        float distance = handle == HANDLE_LEFT ? toLeft : toRight;
        // Example: at density 2 the slop is 48 px, so a press 60 px from the nearer handle starts
        // no drag.
        return distance <= touchSlop ? handle : HANDLE_NONE;
    }

    // Moves the pressed handle and tells the listener its new position in ms.
    private void moveHandle(float progress) {
        if (pressedHandle == HANDLE_LEFT) {
            // Each handle is bounded by the other, so left never exceeds right; dragging the left
            // handle past a right handle at 0.6 stops it at 0.6.
            leftProgress = Math.min(progress, rightProgress);
        } else {
            rightProgress = Math.max(progress, leftProgress);
        }
        invalidate();
        if (listener != null) {
            float place = pressedHandle == HANDLE_LEFT ? leftProgress : rightProgress;
            // Example: a handle at 0.25 of a 120000 ms video reports 30000; the cast drops any
            // fraction of a millisecond.
            listener.onProgressChanged(pressedHandle, (long) (place * videoLength));
        }
    }

    // Width left for the bar; 0 before layout.
    private int barWidth() {
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    private float progressToX(float progress) {
        return getPaddingLeft() + progress * barWidth();
    }

    // Callers check that the bar has a width first.
    private float xToProgress(float x) {
        // Example: left padding 10 and a 200 px bar put x 60 at 0.25; any x before or past the bar
        // clamps to 0 or 1.
        return Math.max(0f, Math.min(1f, (x - getPaddingLeft()) / barWidth()));
    }
}
