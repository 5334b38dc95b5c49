/*
 * Extends VideoView so start and pause also notify a MediaListener and refresh a linked
 * controller, and while playing a task on the main looper reports the position every 200 ms. start
 * always removes the task before posting it, and pause and detaching from the window remove it, so
 * at most one copy is queued. setHandleListener(false) silences the start, pause and progress
 * callbacks and the controller refresh, but the timer keeps running.
 */
package com.landaria.videotomp3.view.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

/**
 * VideoView that reports start, pause and playback position to a MediaListener and keeps a
 * dependent controller view in step. Reporting can be switched off with setHandleListener(false).
 */
public class VideoViews extends VideoView {

    /** Playback events; onVideoProgress gets the position in milliseconds. */
    public interface MediaListener {
        void onVideoStart();

        void onVideoPause();

        void onVideoProgress(long position);
    }

    private static final long PROGRESS_INTERVAL_MS = 200;

    /**
     * Bound to the main looper so listener calls and view updates run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View dependentView;
    private MediaListener mediaListener;
    private boolean handleListener = true;

    // Reports the position while playing and posts itself again; stops once playback stops.
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // The task ends itself once playback has stopped, even when pause was never called.
            if (!isPlaying()) {
                return;
            }
            if (handleListener && mediaListener != null) {
                // getCurrentPosition is in milliseconds.
                mediaListener.onVideoProgress(getCurrentPosition());
            }
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public VideoViews(Context context) {
        super(context);
    }

    public VideoViews(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The overlay kept up to date on start and pause, usually a VideoControllerView. */
    public void setDependentView(View view) {
        dependentView = view;
    }

    public void setMediaListener(MediaListener listener) {
        mediaListener = listener;
    }

    /** When false, start and pause neither call the listener nor update the dependent view. */
    public void setHandleListener(boolean handle) {
        handleListener = handle;
    }

    @Override
    public void start() {
        super.start();
        // Removing first keeps repeated start calls from queuing two tasks, which would double the
        // report rate.
        handler.removeCallbacks(progressTask);
        // The first report comes one interval after start, not at once.
        handler.postDelayed(progressTask, PROGRESS_INTERVAL_MS);
        if (handleListener) {
            if (mediaListener != null) {
                mediaListener.onVideoStart();
            }
            updateDependentView();
        }
    }

    @Override
    public void pause() {
        super.pause();
        handler.removeCallbacks(progressTask);
        if (handleListener) {
            if (mediaListener != null) {
                mediaListener.onVideoPause();
            }
            updateDependentView();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the task keeps the handler from running it, and holding this view, after the
        // view has left the window.
        handler.removeCallbacks(progressTask);
        super.onDetachedFromWindow();
    }

    private void updateDependentView() {
        // Any other kind of dependent view is kept but never updated.
        if (dependentView instanceof VideoControllerView) {
            ((VideoControllerView) dependentView).updatePausePlay();
        }
    }
}
