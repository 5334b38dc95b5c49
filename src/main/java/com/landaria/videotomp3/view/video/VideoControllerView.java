/*
 * A FrameLayout overlay that centres one ImageView and plays or pauses a linked VideoViews when
 * tapped. The icon is set from isPlaying after every toggle and whenever a video is linked.
 * VideoViews calls updatePausePlay on its own start and pause, so the icon also follows playback
 * started from elsewhere.
 */
package com.landaria.videotomp3.view.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tuanabc.videotoaudio.R;

/**
 * Overlay over the video with a centred play/pause icon. A tap plays or pauses the video set with
 * setViewVideoView.
 */
public class VideoControllerView extends FrameLayout {

    private final ImageView playPauseIcon;
    private VideoViews videoView;

    public VideoControllerView(Context context) {
        this(context, null);
    }

    public VideoControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        playPauseIcon = new ImageView(context);
        playPauseIcon.setImageResource(R.drawable.ic_play_video);
        addView(playPauseIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        // The whole overlay is the click target, so a tap anywhere on it toggles.
        setOnClickListener(v -> togglePlayback());
    }

    public void setViewVideoView(VideoViews videoView) {
        this.videoView = videoView;
        // Refreshing at once makes the icon match a video that was already playing when linked.
        updatePausePlay();
    }

    // Pauses a playing video, starts a stopped one, then updates the icon.
    private void togglePlayback() {
        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }
        }
        // Runs even with no linked video, which leaves the play icon showing.
        updatePausePlay();
    }

    /** Shows the pause icon while the video plays and the play icon otherwise. */
    public void updatePausePlay() {
        boolean playing = videoView != null && videoView.isPlaying();
        playPauseIcon.setImageResource(playing ? R.drawable.ic_pause_video : R.drawable.ic_play_video);
    }

    /** Shows the play icon. */
    public void onVideoPaused() {
        // Unlike updatePausePlay it does not ask the video, so it works before one is linked.
        playPauseIcon.setImageResource(R.drawable.ic_play_video);
    }
}
