/*
 * Lets the user cut a range out of an audio or video file and save it as an audio file: it builds
 * an ffmpeg-style argument array and passes it to CutService inside a Data object. The "audio"
 * argument picks the mode: 1 shows the audio layout, with a RangeSeekBar and a MediaPlayer
 * preview, and any other value shows the video view with a draggable timeline. The format and
 * bitrate popups write outputExtension, isAacConversion, isM4aFormat, selectedBitrate and
 * selectedM4aBitrate. The save dialog's OK button later reads these fields in startConversion or
 * convertVideoSegment. savePath can be set by a "SavePath" broadcast or defaulted by the save
 * dialog, and startCutService clears it together with customFileName after each job.
 */
package com.landaria.videotomp3.audio;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.landaria.videotomp3.activity.MainActivity;
import com.landaria.videotomp3.custom.RangeSeekBar;
import com.landaria.videotomp3.model.AudioEnity;
import com.landaria.videotomp3.model.AudioSave;
import com.landaria.videotomp3.model.Data;
import com.landaria.videotomp3.model.VideoEnity;
import com.landaria.videotomp3.service.CutService;
import com.landaria.videotomp3.view.video.VideoControllerView;
import com.landaria.videotomp3.view.video.VideoTimelineView;
import com.landaria.videotomp3.view.video.VideoViews;
import com.tuanabc.videotoaudio.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the single View.OnClickListener for its own buttons and for the buttons of the save and
 * info dialogs it inflates, so onClick tells them apart only by view id.
 */
public class ConvertFragment extends BaseFragment implements View.OnClickListener {


    private static final String MP4_EXTENSION = ".mp4";
    /**
     * Shared by every instance because it is static; startCutService sets it back to 0 each time a
     * job is handed to the service.
     */
    public static int convertState = 0;
    /**
     * These are used as plain array indices rather than as modes: selectFormat, selectBitrate and
     * selectM4aBitrate all take them as positions, so MODE_MP3 selects "160k" in selectBitrate but
     * "192k" in selectM4aBitrate.
     */
    private static final int MODE_COPY = 0;
    private static final int MODE_MP3 = 1;
    private static final int MODE_AAC = 2;
    private static final int MAX_MODE = 2;
    private Toolbar toolbar;
    private FrameLayout audioLayout;
    private ProgressDialog progressDialog;
    private View formatSpinner, bitrateSpinner, footerView, fragmentBackground, convertButton, headerView;
    private TextView formatText, bitrateText;
    private ImageView bitrateIcon, videoThumbView, imageView, thumbnailView, dividerView;
    private EditText titleInput, artistInput, albumInput, extraInput;
    private View formatBitrateView;
    private MainActivity mainActivity;
    private RangeSeekBar rangeSeekBar;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private ImageView playPauseButton;
    private String savePath;
    private List<AudioSave> savedAudios;
    /**
     * Rebuilt for each job as savePath plus the typed name plus an extension, then passed to the
     * service in Data.
     */
    public String outputPath = null;
    private EditText fileNameInput;

    /**
     * Tag values sent with each job; they start from the source entity, can be edited in the info
     * dialog, and title is replaced by the typed file name when a conversion starts.
     */
    public String title, artist, album, ffmpegArgs[];
    /**
     * Set by showBitrateMenu whenever it inflates the reduced menu; the conversion methods then
     * read selectedM4aBitrate instead of selectedBitrate.
     */
    boolean isM4aFormat = false;

    /**
     * Default name shown in the save dialog; it is kept between openings of the dialog until
     * startCutService clears it.
     */
    String customFileName = null;
    /**
     * clipLength holds the length of the last cut in whole seconds, and it is the value handed to
     * Data.
     */
    public static int maxBitrateIndex = 2, clipLength = 0;
    /**
     * sourceType 1 means an audio source; serviceMode is 1 for an audio job and 2 for a video job,
     * chosen in startCutService.
     */
    private int sourceType = 0, serviceMode;
    private AudioEnity audioEntity = null;
    /**
     * Stays null until a format is picked for a video; for an audio source startConversion sets it
     * from the input file's own extension.
     */
    private String outputExtension = null;
    private String selectedBitrate = null;
    private String unusedText = null;
    private VideoEnity videoEntity = null;
    private VideoTimelineView timelineView;
    private VideoViews videoView;
    private VideoControllerView controllerView;

    // Output extensions and labels for MP4 sources (copy allowed) and other sources
    private String[] copyExtensions = {".aac", ".mp3", ".aac"};
    /**
     * Index 0 is ".mp3" and index 1 is ".aac", matching mp3FormatLabels. copyExtensions holds
     * ".aac" at both 0 and 2, so a comparison with copyExtensions[2] matches the copy choice as
     * well as the AAC choice.
     */
    private String[] mp3Extensions = {".mp3", ".aac"};
    private String[] copyFormatLabels = {"AAC (Copy)", "MP3", "AAC"};
    private String[] mp3FormatLabels = {"MP3", "AAC"};
    /**
     * bitrateLabels and ffmpegBitrates are parallel arrays, so index 2 shows "192kbps" and passes
     * "192k".
     */
    private String[] bitrateLabels = {"128kbps", "160kbps", "192kbps", "256kbps", "320kbps"};
    private String[] ffmpegBitrates = {"128k", "160k", "192k", "256k", "320k"};
    // Reduced bitrate choices used with menu_bitrate_m4a
    private String[] m4aBitrateValues = {"128k", "192k", "256k"};
    /**
     * Parallel to m4aBitrateValues, so the menu label and the value sent to the service always
     * come from the same index.
     */
    private String[] m4aBitrateLabels = {"128kbps", "192kbps", "256kbps"};
    /**
     * Used in startConversion to give a default title a time suffix when the title is null.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH_mm_ss", Locale.US);

    /**
     * previewPlayer plays the selected audio range; probePlayer exists only briefly in initViews
     * to test whether the file can be opened.
     */
    private MediaPlayer previewPlayer = null, probePlayer = null;
    /**
     * playerFailed makes the play button show an error instead of playing; isPreviewing records
     * whether a tap should pause or start playback.
     */
    private boolean playerFailed = false, isPreviewing = false;

    /**
     * Only the "SavePath" action changes any state here; other actions in the filter reach the
     * switch and match no case.
     */
    private BroadcastReceiver saveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "SavePath":
                        savePath = intent.getStringExtra("path");
                        break;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = getArguments();
        // getArguments() is dereferenced without a check, so arguments must be set before the view
        // is created; a missing "audio" key gives 0, which is the video mode.
        sourceType = b.getInt("audio", 0);

        return inflater.inflate(R.layout.fragment_convert, container, false);
    }

    @Override
    public void initViews() {

        // Both calls must come first, because each branch below uses the toolbar and the views
        // that findViews looks up.
        initToolbar();
        findViews();

        if (sourceType == 1) {

            // Audio mode shows the play button, the divider and the audio layout, and hides every
            // video control.
            playPauseButton.setVisibility(View.VISIBLE);

            dividerView.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.GONE);
            timelineView.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            controllerView.setVisibility(View.GONE);

            audioLayout.setVisibility(View.VISIBLE);

            // Read under the key "audio_enity", which must match the key the caller uses.
            audioEntity = getArguments().getParcelable("audio_enity");

            if (audioEntity != null) {

                videoThumbView.setVisibility(View.INVISIBLE);
                toolbar.setTitle(audioEntity.getName());
                artist = audioEntity.getArtist();
                album = audioEntity.getAlbum();
                title = audioEntity.getName();

                Glide.with(getContext()).load(audioEntity.getThumbnail()).placeholder(R.drawable.ic_music).into(thumbnailView);
            } else {
                Toast.makeText(mainActivity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
                mainActivity.onBackPressed();
                // Returning here keeps the code below from calling methods on the null entity.
                return;
            }

            // The range covers the whole duration.
            rangeSeekBar.setRangeValues(0, audioEntity.getDuration());
            rangeSeekBar.setSelectedMinValue(0);
            rangeSeekBar.setSelectedMaxValue(audioEntity.getDuration());
            // Any move of either thumb stops and releases a running preview, so the next tap
            // creates a new player that seeks to the new start.
            rangeSeekBar.setOnRangeSeekBarChangeListener((bar, minValue, maxValue) -> {


                if (previewPlayer != null) {
                    stopPreview();
                }

            });

            try {

                if (audioEntity.getPath() != null) {
                    // MediaPlayer.create returns null when the source cannot be prepared, and that
                    // null is what sets playerFailed below.
                    probePlayer = MediaPlayer.create(getContext(), Uri.parse(audioEntity.getPath()));
                } else {
                    Toast.makeText(mainActivity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
                    // Control does not return here; probePlayer stays null, so the check below
                    // still sets playerFailed.
                    mainActivity.onBackPressed();
                }

                if (probePlayer == null) {
                    playerFailed = true;
                } else {
                    playerFailed = false;
                    // The probe player is released at once, since only whether it could be created
                    // matters.
                    probePlayer.reset();
                    probePlayer.release();
                    probePlayer = null;
                }

            } catch (Exception e) {
                Toast.makeText(mainActivity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
                mainActivity.onBackPressed();
            }


        } else {

            // Video mode hides the audio controls and shows the video view, the timeline and its
            // controller.
            dividerView.setVisibility(View.GONE);
            audioLayout.setVisibility(View.GONE);
            playPauseButton.setVisibility(View.GONE);

            videoView.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);
            videoThumbView.setVisibility(View.VISIBLE);
            timelineView.setVisibility(View.VISIBLE);
            controllerView.setVisibility(View.VISIBLE);

            videoEntity = getArguments().getParcelable("video_enity");

            if (videoEntity != null) {
                artist = videoEntity.getArtist();
                album = videoEntity.getAlbum();
                title = videoEntity.getTitle();
                toolbar.setTitle(videoEntity.getTitle());

                // The video view gets its path before the timeline does, and both use the same
                // file path.
                setupVideoView();
                initTimeline();

            } else {
                // Unlike the audio branch, this one stays on the screen with no video loaded.
                Toast.makeText(mainActivity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
            }
        }

        // The format and bitrate row appears only for video sources; an audio source keeps its own
        // extension.
        if (sourceType == 1) {
            Log.e("xxx", "sssss");
            formatBitrateView.setVisibility(View.GONE);
        } else {
            Log.e("xxx", "dddddd");

            formatBitrateView.setVisibility(View.VISIBLE);
        }


        // The starting labels match what the conversion does before any choice is made: an MP4
        // copies its audio, so bitrate is greyed out, while other files default to MP3.
        if (videoEntity != null) {
            // getFileExtension also returns ".mp4" for unlisted or dot-less paths, so such files
            // take the copy defaults here.
            if (getFileExtension(videoEntity.getPath()).equals(MP4_EXTENSION)) {
                formatText.setText("AAC (Copy)");
                bitrateText.setTextColor(Color.GRAY);
                bitrateIcon.setImageResource(R.drawable.ic_arrow_drop_50);
            } else {
                formatText.setText("MP3");
                bitrateText.setTextColor(Color.WHITE);
                bitrateIcon.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
            }
        }
    }

    private void findViews() {

        IntentFilter saveFilter = new IntentFilter();
        saveFilter.addAction("SavePath");
        // findViews can run more than once while one receiver object is reused; the pairing rule
        // is stated at the registration below.
        saveFilter.addAction("update_data");
        // Registered on every findViews call and unregistered in onDetach; the two must stay
        // paired.
        getContext().registerReceiver(saveReceiver, saveFilter);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle(null);
        // The cast fails with a ClassCastException if the fragment is hosted by any other
        // activity.
        mainActivity = (MainActivity) getActivity();
        savedAudios = new ArrayList<>();
        rangeSeekBar = (RangeSeekBar) findView(R.id.range_seek_bar);
        playPauseButton = (ImageView) findView(R.id.iv_play_pause);
        thumbnailView = (ImageView) findView(R.id.image_thumbnail);
        dividerView = (ImageView) findView(R.id.img_divider);
        formatText = (TextView) findView(R.id.tv_format);
        bitrateText = (TextView) findView(R.id.tv_bitrate);
        videoThumbView = (ImageView) findView(R.id.iv_thumb_video);
        bitrateIcon = (ImageView) findView(R.id.iv_bitrate);
        timelineView = (VideoTimelineView) findView(R.id.video_timeline);
        videoView = (VideoViews) findView(R.id.video_view);
        // The same foreground view is the video view's dependent view and the controller, so the
        // two are linked both ways.
        videoView.setDependentView(findView(R.id.foreground_video));
        controllerView = (VideoControllerView) findView(R.id.foreground_video);
        controllerView.setViewVideoView(videoView);
        convertButton = findView(R.id.convert);
        formatSpinner = findView(R.id.spin_format);
        bitrateSpinner = findView(R.id.spin_bitrate);
        formatBitrateView = findView(R.id.view_set_format_bitrate);
        footerView = findView(R.id.footer);
        audioLayout = (FrameLayout) findView(R.id.viewAudio);

        // All four buttons go through onClick, which switches on the view id.
        playPauseButton.setOnClickListener(this);
        convertButton.setOnClickListener(this);
        formatSpinner.setOnClickListener(this);
        bitrateSpinner.setOnClickListener(this);
    }

    private void initToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> getFragmentManager().popBackStack());
    }

    private void initTimeline() {
        // The timeline is reset before the new path is set, so nothing from an earlier video
        // remains.
        timelineView.reset();
        timelineView.setVideoPath(videoEntity.getPath());
        // Dragging a handle pauses playback, refreshes the controller icon and seeks the video to
        // the handle's progress, truncated to an int.
        timelineView.setOnProgressChangeListener((number, progress) -> {

            if (videoView.isPlaying()) {
                videoView.pause();
                controllerView.updatePausePlay();
            }
            videoView.seekTo((int) progress);
        });
    }

    /**
     * Video path taken when isAacConversion is false: for an MP4 it copies the audio stream with
     * no re-encode, and for other files it encodes at the chosen bitrate.
     */
    private void convertVideoSegment() {
        Log.e("trace", "vào đây ");

        // The shared cancel flag is cleared before each new job is queued.
        MainActivity.cancelRequested = 0;

        if (fileNameInput != null && !fileNameInput.getText().toString().trim().isEmpty()) {
            outputPath = new File(savePath, fileNameInput.getText().toString().trim()).getPath();
        }

        // The extension is always appended: ".aac" for an MP4's copied audio, else ".mp3" as the
        // format label shows. The name itself is replaced only when the input is not blank.
        boolean mp4Source = getFileExtension(videoEntity.getPath()).equals(MP4_EXTENSION);
        outputPath += mp4Source ? ".aac" : ".mp3";

        // Each handle's progress times the video length is divided by 1000 and rounded to whole
        // seconds; a product of 2500 becomes 2.5 and then 3, and 9000 gives 9, so clipLength is 6.
        int startSeconds = Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength() / 1000.0F);
        int endSeconds = Math.round(timelineView.getRightProgress() * timelineView.getVideoLength() / 1000.0F);
        clipLength = endSeconds - startSeconds;

        // Only an exact zero is rejected, for example when both handles round to the same second.
        if (clipLength != 0) {
            Log.e("trace", "pathhhhhhhhhhh " + outputPath);

            if (mp4Source) {
                // Copy mode - no re-encoding for MP4
                ffmpegArgs = new String[]{"-i", videoEntity.getPath(), "-ss", startSeconds + "", "-t", String.valueOf(clipLength),
                        "-acodec", "copy",
                        outputPath};
            } else {
                String bitrate;
                // Uses the reduced-menu value when that menu was shown last and the full-menu
                // value otherwise; either one falls back to "128k" if still null.
                if (isM4aFormat) {
                    if (selectedM4aBitrate == null) {
                        Log.e("xxx", "cccc");
                        selectedM4aBitrate = "128k";
                    }
                    bitrate = selectedM4aBitrate;
                } else {
                    bitrate = selectedBitrate;
                }
                if (bitrate == null) {
                    bitrate = "128k";
                }
                Log.e("xxx", "lfsdf" + bitrate);
                // Convert other formats to AAC
                ffmpegArgs = new String[]{"-i", videoEntity.getPath(), "-ss", startSeconds + "", "-t", String.valueOf(clipLength),
                        "-ar", "44100",
                        "-b:a", bitrate,
                        outputPath};

            }
            // The same arguments are also kept in ffmpegArgs, and startCutService sends them in
            // Data.
            startCutService(ffmpegArgs);

        } else {
            Toast.makeText(getContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // A file that failed the probe in initViews never reaches togglePreview.
            case R.id.iv_play_pause:
                if (playerFailed) {
                    Toast.makeText(mainActivity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
                    return;
                }

                togglePreview();
                break;

            case R.id.convert:
                // Only a preview that is playing is released here; a paused player is kept.
                if (previewPlayer != null && previewPlayer.isPlaying()) {
                    previewPlayer.stop();
                    previewPlayer.reset();
                    previewPlayer.release();
                    previewPlayer = null;
                    isPreviewing = false;
                    playPauseButton.setImageResource(R.drawable.ic_play_video);
                }

                // The video is paused so playback does not run behind the save dialog.
                if (videoView != null && controllerView != null) {
                    videoView.pause();
                    controllerView.updatePausePlay();
                }
                // Both branches open the same save dialog; they differ only in which entity they
                // check for null.
                if (isAudioSource()) {
                    if (audioEntity != null) {
                        showSaveDialog();
                    } else {
                        Toast.makeText(mainActivity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (videoEntity != null) {
                        showSaveDialog();
                    } else {
                        Toast.makeText(mainActivity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.spin_format:
                showFormatMenu();
                break;

            // For an MP4 the bitrate menu opens only when a re-encoding format is chosen, because
            // copy mode ignores bitrate; other videos, and the case with no video, always open it.
            case R.id.spin_bitrate:
                if (videoEntity != null) {
                    if (getFileExtension(videoEntity.getPath()).equals(MP4_EXTENSION)) {
                        if (isAacConversion) {
                            showBitrateMenu(true);
                        }
                    } else {
                        showBitrateMenu(true);
                    }

                } else {
                    showBitrateMenu(true);
                }
                break;

            // Cancel in the info dialog puts the tags back to the source entity's values before
            // closing it.
            case R.id.btn_cancel:
                restoreTitleInfo();
                dialog.dismiss();
                break;

            // Clearing savePath makes the next save dialog fall back to the default folder unless
            // a "SavePath" broadcast arrives first.
            case R.id.btn_local_cancel:
                dismissDialog();
                savePath = null;
                break;

            // Audio sources and re-encoded videos go to startConversion, while MP4 copy mode goes
            // to convertVideoSegment. The dialog closes even when the conversion method rejects
            // the range with a toast.
            case R.id.btn_local_ok:
                if (fileNameInput != null && !fileNameInput.getText().toString().trim().isEmpty()) {
                    if (sourceType == 1) {
                        startConversion();
                    } else {
                        if (!isAacConversion) {
                            convertVideoSegment();
                        } else {
                            startConversion();
                        }
                    }
                    dismissDialog();
                } else {
                    Toast.makeText(getContext(), getString(R.string.name_file_can_not_empty), Toast.LENGTH_SHORT).show();
                }
                break;
            // Handled by applyInfoInput, which closes the info dialog only when all three fields
            // are filled.
            case R.id.btn_ok:
                applyInfoInput();
                break;
        }
    }

    /**
     * Safe to call before any dialog exists, since dialog starts null.
     */
    private void dismissDialog() {
        if (dialog != null) dialog.dismiss();
    }

    /**
     * The extension is what remains after removing everything before the last dot: "/m/clip.mkv"
     * gives ".mkv", which is in the list. A path with no dot throws, the exception is caught, and
     * ".mp4" is returned, as it is for any unlisted or differently cased extension.
     */
    private String getFileExtension(String filePath) {
        try {
            String withoutExtension = filePath.substring(0, filePath.lastIndexOf("."));
            for (int i = 0; i < supportedExtensions.length; i++) {
                if (filePath.replace(withoutExtension, "").equals(supportedExtensions[i])) {
                    return supportedExtensions[i];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return MP4_EXTENSION;
    }

    // Returns the extension part of the path, including the dot
    private String removeExtension(String filePath) {
        // Example: "/music/song.flac" returns ".flac". Unlike getFileExtension there is no catch,
        // so a path with no dot throws StringIndexOutOfBoundsException.
        String withoutExtension = filePath.substring(0, filePath.lastIndexOf("."));
        return filePath.replace(withoutExtension, "");
    }

    /**
     * Matching is exact and case-sensitive, so ".MKV" is not found and getFileExtension reports
     * ".mp4" for it.
     */
    private String[] supportedExtensions = {".mp4", ".mkv", ".flv", ".avi", ".wmv", ".flac", ".amr",
            ".msv", ".wma", ".wv", ".8svx", ".opus", ".m4b", ".m4p"};

    @Override
    public void onStop() {

        // Only pauses the preview, keeping the player so the next tap resumes at the same position.
        pausePreview();
        // With the player kept and this flag false, the next tap in togglePreview calls
        // resumePreview.
        isPreviewing = false;

        super.onStop();
    }

    private void setupVideoView() {
        videoView.setVideoPath(videoEntity.getPath());
        // All three callbacks are empty, so the controller and timeline do not follow playback
        // through them.
        videoView.setMediaListener(new VideoViews.MediaListener() {
            @Override
            public void onVideoStart() {
            }

            @Override
            public void onVideoPause() {
            }

            @Override
            public void onVideoProgress(long position) {
            }
        });

        // When the video is prepared it is started and paused at once, with
        // setHandleListener(false) and setHandleListener(true) around that pair.
        videoView.setOnPreparedListener(mediaPlayer -> {
            videoView.setHandleListener(false);
            videoView.start();
            videoView.pause();
            videoView.setHandleListener(true);
        });
    }

    @Override
    public void onPause() {
        // Leaving the screen pauses the video and keeps the controller icon in step with it.
        super.onPause();

        if (videoView != null && controllerView != null) {
            videoView.pause();
            controllerView.updatePausePlay();
        }
    }

    /**
     * Three cases: no player yet, so one is built and seeked to the range start; a paused player,
     * so it resumes where it stopped; and playing, so it pauses.
     */
    private void togglePreview() {

        if (!isPreviewing) {

            if (previewPlayer == null) {
                try {
                    playPauseButton.setImageResource(R.drawable.ic_pause_video);
                    // prepare() runs synchronously before the seek, which takes the range start in
                    // milliseconds from the seek bar.
                    previewPlayer = new MediaPlayer();
                    previewPlayer.setDataSource(audioEntity.getPath());
                    previewPlayer.prepare();
                    previewPlayer.setOnPreparedListener(mp -> previewPlayer.start());
                    previewPlayer.seekTo(rangeSeekBar.getSelectedMinValue());

                } catch (IOException e) {
                    Toast.makeText(mainActivity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
                    // On an IOException the half-built player is released and nulled, so the next
                    // tap starts from scratch.
                    previewPlayer.release();
                    previewPlayer = null;
                    playPauseButton.setImageResource(R.drawable.ic_play_video);
                    return;
                }
                // Release the player when it already sits at the end of the range
                if (previewPlayer != null && previewPlayer.getCurrentPosition() == rangeSeekBar.getAbsoluteMaxValue()) {
                    isPreviewing = false;
                    playPauseButton.setImageResource(R.drawable.ic_pause_video);
                    previewPlayer.stop();
                    previewPlayer.reset();
                    previewPlayer.release();
                    previewPlayer = null;
                }

                // When playback reaches the end of the file the player is stopped and released,
                // and the icon goes back to play.
                if (previewPlayer != null) {
                    previewPlayer.setOnCompletionListener(mp -> {
                        stopPreview();
                    });
                }

                isPreviewing = true;
            } else {
                // The existing player carries on from the position where it was paused.
                isPreviewing = true;
                resumePreview();
            }

        } else {

            isPreviewing = false;
            playPauseButton.clearAnimation();
            pausePreview();
        }
    }

    /**
     * previewPlayer is dereferenced without a check, so every caller must know it is non-null.
     */
    private void stopPreview() {
        isPreviewing = false;
        playPauseButton.setImageResource(R.drawable.ic_play_video);
        previewPlayer.stop();
        previewPlayer.reset();
        previewPlayer.release();
        previewPlayer = null;
    }

    private void resumePreview() {
        playPauseButton.setImageResource(R.drawable.ic_pause_video);
        if (previewPlayer != null)
            previewPlayer.start();
    }

    /**
     * Keeps the player and its position; only stopPreview, onDetach and the convert button release
     * it.
     */
    private void pausePreview() {

        if (previewPlayer != null) {
            playPauseButton.setVisibility(View.VISIBLE);
            playPauseButton.setImageResource(R.drawable.ic_play_video);
            previewPlayer.pause();
        }
    }

    // Restores the original tags when the info dialog is cancelled
    private void restoreTitleInfo() {
        // Reads from whichever entity is present; isAudioSource is true whenever audioEntity is
        // non-null.
        if (isAudioSource()) {
            title = audioEntity.getName();
            album = audioEntity.getAlbum();
            artist = audioEntity.getArtist();
        } else {
            title = videoEntity.getTitle();
            album = videoEntity.getAlbum();
            artist = videoEntity.getArtist();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    private void applyInfoInput() {

        if (!titleInput.getText().toString().isEmpty() && !artistInput.getText().toString().isEmpty()
                && !albumInput.getText().toString().isEmpty()) {
            title = titleInput.getText().toString().trim();
            artist = artistInput.getText().toString().trim();
            album = albumInput.getText().toString().trim();
            dialog.dismiss();
        } else {
            Toast.makeText(mainActivity, getString(R.string.cannot_empty_name), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A non-blank name is kept in customFileName and the dialog closes; a blank name leaves the
     * dialog open and shows a toast.
     */
    private void applyPathInput() {
        String fileType;

        if (outputExtension == null) {
            fileType = copyExtensions[0];
        } else {
            fileType = outputExtension;
        }

        if (!fileNameInput.getText().toString().trim().isEmpty()) {
            customFileName = fileNameInput.getText().toString().trim();
            dialog.dismiss();
        } else {
            Toast.makeText(mainActivity, getString(R.string.path_not_empty), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True once a re-encoding format is chosen; false means MP4 copy mode, which routes the OK
     * button to convertVideoSegment.
     */
    private boolean isAacConversion = false;

    /**
     * With visible true the popup is shown for the user to choose; with false it is never shown
     * and only resets the stored bitrate.
     */
    private void showBitrateMenu(boolean visible) {
        PopupMenu bitratePopup = new PopupMenu(getContext(), bitrateSpinner);

        // The AAC extension gets the reduced bitrate menu
        if (outputExtension != null) {
            // For an MP4 both the copy and the AAC choice store ".aac" and so get the reduced
            // menu; for other videos the AAC choice also stores ".aac".
            if (outputExtension.equals(copyExtensions[2])) {
                bitratePopup.inflate(R.menu.menu_bitrate_m4a);
                isM4aFormat = true;
            } else {
                bitratePopup.inflate(R.menu.menu_bitrate);
                isM4aFormat = false;
            }
        } else {
            // No format chosen yet
            bitratePopup.inflate(R.menu.menu_bitrate);
            isM4aFormat = false;
        }

        if (visible) {
            bitratePopup.show();
        } else {
            // A hidden popup is only used to reset the choice to index 0 (128k, "128kbps")
            // whenever the format changes, in both menus.
            selectBitrate(MODE_COPY, bitratePopup);
            selectedM4aBitrate = m4aBitrateValues[MODE_COPY];
        }

        // In the reduced menu the 128, 192 and 256 items map to m4a indices 0, 1 and 2; in the
        // full menu they map to ffmpegBitrates indices 0, 2 and 3, with 160 at 1 and 320 at 4.
        bitratePopup.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.item_128:
                    if (isM4aFormat) {
                        selectM4aBitrate(MODE_COPY, bitratePopup);
                    } else {
                        selectBitrate(MODE_COPY, bitratePopup);
                    }
                    break;
                case R.id.item_160:
                    selectBitrate(MODE_MP3, bitratePopup);
                    break;
                case R.id.item_192:
                    if (isM4aFormat) {
                        selectM4aBitrate(MODE_MP3, bitratePopup);
                    } else {
                        selectBitrate(MODE_AAC, bitratePopup);
                    }
                    break;
                case R.id.item_256:
                    if (isM4aFormat) {
                        selectM4aBitrate(MODE_AAC, bitratePopup);
                    } else {
                        selectBitrate(3, bitratePopup);
                    }
                    break;
                case R.id.item_320:
                    selectBitrate(4, bitratePopup);
                    break;
            }
            bitratePopup.dismiss();
            return false;
        });
    }

    /**
     * Null until a reduced-menu item is chosen or a format change resets it; the conversion
     * methods then fall back to "128k".
     */
    private String selectedM4aBitrate = null;

    private void selectM4aBitrate(int position, PopupMenu menu) {
        // The index must be 0 to 2, the length of both reduced arrays.
        selectedM4aBitrate = m4aBitrateValues[position];
        bitrateText.setText(m4aBitrateLabels[position]);
        menu.dismiss();
    }


    /**
     * White text with the normal arrow means the bitrate applies to the output; grey text with the
     * faded arrow means it is ignored, as in copy mode.
     */
    private void setBitrateColor(boolean selected) {
        if (selected) {
            bitrateText.setTextColor(Color.WHITE);
            bitrateIcon.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
        } else {
            bitrateText.setTextColor(Color.GRAY);
            bitrateIcon.setImageResource(R.drawable.ic_arrow_drop_50);
        }
    }

    /**
     * Only video sources get a menu; for an audio source the button does nothing, since
     * videoEntity is null.
     */
    private void showFormatMenu() {
        PopupMenu formatPopup = new PopupMenu(getContext(), formatSpinner);

        if (videoEntity != null) {
            if (getFileExtension(videoEntity.getPath()).equals(MP4_EXTENSION)) {
                formatPopup.inflate(R.menu.menu_format);
                formatPopup.show();

                formatPopup.setOnMenuItemClickListener(menuItem -> {
                    switch (menuItem.getItemId()) {
                        // Copy mode clears isAacConversion and greys out bitrate, and the hidden
                        // bitrate popup still resets the stored bitrate to index 0.
                        case R.id.item_copy:
                            isAacConversion = false;
                            selectFormat(MODE_COPY, formatPopup);
                            showBitrateMenu(false);
                            setBitrateColor(false);
                            break;
                        // In the MP4 menu the MP3 item is index 1 (".mp3") and the AAC item is
                        // index 2 (".aac") in copyExtensions.
                        case R.id.item_mp3:
                            isAacConversion = true;
                            selectFormat(MODE_MP3, formatPopup);
                            showBitrateMenu(false);
                            setBitrateColor(true);
                            break;
                        case R.id.item_aac:
                            isAacConversion = true;
                            selectFormat(MODE_AAC, formatPopup);
                            showBitrateMenu(false);
                            setBitrateColor(true);
                            break;
                    }
                    formatPopup.dismiss();
                    return false;
                });

            } else {
                formatPopup.inflate(R.menu.menu_not_copy);
                formatPopup.show();

                formatPopup.setOnMenuItemClickListener(menuItem -> {
                    switch (menuItem.getItemId()) {
                        // In this menu the indices shift: MP3 is index 0 and AAC is index 1 in
                        // mp3Extensions, and both set isAacConversion so OK goes to
                        // startConversion.
                        case R.id.item_mp3:
                            isAacConversion = true;
                            selectFormat(MODE_COPY, formatPopup);
                            showBitrateMenu(false);
                            setBitrateColor(true);
                            break;
                        case R.id.item_aac:
                            isAacConversion = true;
                            selectFormat(MODE_MP3, formatPopup);
                            showBitrateMenu(false);
                            setBitrateColor(true);
                            break;
                    }
                    formatPopup.dismiss();
                    return false;
                });
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void showSaveDialog() {
        View saveView = getLayoutInflater().inflate(R.layout.dialog_save_file, null);
        showDialogView(saveView);

        saveView.findViewById(R.id.btn_local_ok).setOnClickListener(this);
        saveView.findViewById(R.id.btn_local_cancel).setOnClickListener(this);

        fileNameInput = saveView.findViewById(R.id.edt_name_file);

        if (isAudioSource()) {
            if (savePath == null) {
                // The default folder is created with mkdirs when it does not exist yet.
                savePath = "/storage/emulated/0/VideoToAudio/Audio/";
                File file = new File(savePath);
                if (!file.exists()) file.mkdirs();
            }
            if (customFileName == null) {
                customFileName = "AV_" + new SimpleDateFormat("HH_mm_ss", Locale.US).format(new Date(System.currentTimeMillis()));
                fileNameInput.setText(customFileName);
            } else {
                fileNameInput.setText(customFileName);
            }
        } else {
            if (savePath == null) {
                savePath = "/storage/emulated/0/VideoToAudio/Audio/";
                File file = new File(savePath);
                if (!file.exists()) file.mkdirs();
            }
            if (customFileName == null) {
                customFileName = "AC_" + new SimpleDateFormat("HH_mm_ss", Locale.US).format(new Date(System.currentTimeMillis()));
                fileNameInput.setText(customFileName);
            } else {
                fileNameInput.setText(customFileName);
            }
        }
    }

    // kiểm tra xem nguồn dữ liệu đầu vào là audio hay không
    private boolean isAudioSource() {
        return audioEntity != null;
    }

    /**
     * Handles audio sources and re-encoded videos: it builds the output path and bitrate, picks
     * argument sets by source and output type, then queues the job.
     */
    private void startConversion() {

        Log.e("xxx", "convert audio");
        MainActivity.cancelRequested = 0;

        if (sourceType == 1) {
            // Both branches do the same thing: the typed name becomes both the file name and the
            // title tag.
            outputPath = new File(savePath, fileNameInput.getText().toString().trim()).getPath();
            title = fileNameInput.getText().toString().trim();
        } else {
            outputPath = new File(savePath, fileNameInput.getText().toString().trim()).getPath();
            title = fileNameInput.getText().toString().trim();
        }

        if (sourceType == 1) {
            Log.e("xxx", audioEntity.getPath());
            // An audio source keeps its own extension, except that ".flac" becomes ".mp3"; so
            // "song.flac" saved as "mix" is written as "mix.mp3".
            outputExtension = removeExtension(audioEntity.getPath());
            Log.e("xxx", " xvsg         " + removeExtension(audioEntity.getPath()) + "   ");
            if (outputExtension.equals(".flac")) {
                outputPath += ".mp3";
            } else {
                outputPath += outputExtension;
            }
        } else {
            // Video source - default to MP3 if not set
            if (outputExtension == null) {
                outputExtension = copyExtensions[1]; // Default to MP3
            }
            if (selectedBitrate == null) {
                selectedBitrate = ffmpegBitrates[0]; // Default to 128k
            }
            outputPath += outputExtension;
        }

        String bitrate;
        // For an audio source this bitrate is not used in the arguments below.
        if (isM4aFormat) {
            if (selectedM4aBitrate == null) {
                selectedM4aBitrate = "128k";
            }
            bitrate = selectedM4aBitrate;
        } else {
            bitrate = selectedBitrate;
        }

        if (sourceType == 1) {
            title = fileNameInput.getText().toString().trim();
            // Both values are in milliseconds, read from the seek bar thumbs.
            int start = rangeSeekBar.getSelectedMinValue();
            int end = rangeSeekBar.getSelectedMaxValue();
            // Integer division truncates milliseconds to whole seconds. Example: 1500 to 4900 ms
            // gives from 1 and to 4, so clipLength is 3; clipLength must exceed 1, so at least
            // two whole seconds are needed.
            int from = start / 1000;
            int to = end / 1000;
            clipLength = to - from;

            if (clipLength > 1) {
                // FLAC input is re-encoded into the MP3 output named above; every other audio
                // format is copied stream for stream with "-acodec copy".
                if (outputExtension.equals(".flac")) {
                    ffmpegArgs = new String[]{"-i", audioEntity.getPath(), "-ss", String.valueOf(from), "-t", String.valueOf(clipLength),
                            "-metadata", "title=" + title,
                            outputPath};
                } else {
                    ffmpegArgs = new String[]{"-i", audioEntity.getPath(), "-ss", String.valueOf(from), "-t", String.valueOf(clipLength),
                            "-metadata", "title=" + title,
                            "-acodec", "copy",
                            outputPath};
                }

                startCutService(ffmpegArgs);
            } else {
                Toast.makeText(getContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
            }
        } else {
            if (title == null) {
                title = videoEntity.getTitle() + timeFormat.format(new Date(System.currentTimeMillis()));
            }
            // Same rounding to whole seconds as in convertVideoSegment, from the timeline handles.
            int startSeconds = Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength() / 1000.0F);
            int endSeconds = Math.round(timelineView.getRightProgress() * timelineView.getVideoLength() / 1000.0F);
            clipLength = endSeconds - startSeconds;

            if (clipLength != 0) {
                // Handle different video formats when converting to audio
                if ((videoEntity.getPath().contains(".mp4") && outputPath.contains(".aac")) ||
                        (videoEntity.getPath().contains(".flv") && outputPath.contains(".aac"))) {
                    // AAC conversion from MP4/FLV
                    ffmpegArgs = new String[]{"-i", videoEntity.getPath(), "-ss", startSeconds + "", "-t", String.valueOf(clipLength),
                            "-b:a", bitrate,
                            "-metadata", "title=" + title,
                            "-metadata", "artist=" + artist,
                            "-metadata", "album=" + album,
                            outputPath};
                } else if ((videoEntity.getPath().contains(".avi") && outputPath.contains(".m4a")) ||
                        (outputPath.contains(".m4a") && videoEntity.getPath().contains(".flv"))) {
                    // M4A conversion from AVI/FLV - force output format
                    ffmpegArgs = new String[]{"-i", videoEntity.getPath(), "-ss", startSeconds + "", "-t", String.valueOf(clipLength),
                            "-ar", "44100",
                            "-b:a", bitrate,
                            "-metadata", "title=" + title,
                            "-metadata", "artist=" + artist,
                            "-metadata", "album=" + album,
                            "-f", "mp3",
                            outputPath};
                } else if (!videoEntity.getPath().contains(".flv") && !outputPath.contains(".m4a") &&
                        !videoEntity.getPath().contains(".avi")) {
                    // Generic conversion
                    ffmpegArgs = new String[]{"-i", videoEntity.getPath(), "-ss", startSeconds + "", "-t", String.valueOf(clipLength),
                            "-c:v", "libx264", "-b:v", "2600k", "-minrate", "1M", "-maxrate", "1M", "-bufsize", "2600k",
                            "-ar", "44100",
                            "-b:a", bitrate,
                            "-metadata", "title=" + title,
                            "-metadata", "artist=" + artist,
                            "-metadata", "album=" + album,
                            outputPath};
                } else {
                    // Remaining FLV/AVI/M4A cases: keep only the audio stream
                    ffmpegArgs = new String[]{"-i", videoEntity.getPath(), "-ss", startSeconds + "", "-t", String.valueOf(clipLength),
                            "-map", "0:a",
                            "-ar", "44100",
                            "-b:a", bitrate,
                            "-metadata", "title=" + title,
                            "-metadata", "artist=" + artist,
                            "-metadata", "album=" + album,
                            outputPath};
                }

                // Only reached with a non-zero clip length; a zero length shows the time_fail
                // toast instead.
                startCutService(ffmpegArgs);

            } else {
                Toast.makeText(getContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * An empty array shows the task_is_running toast and starts nothing. Otherwise audioEntity
     * decides the service mode and which entity goes in the "enity" extra; then the name and
     * folder are cleared, convertState is reset and a "dialog_decode" broadcast is sent.
     */
    private void startCutService(String[] args) {
        if (args.length != 0) {

            if (audioEntity != null) {
                serviceMode = 1;
                getContext().startService(new Intent(getContext(), CutService.class)
                        .putExtra("enity", audioEntity)
                        .putExtra("DATA", new Data(args, title, outputPath, serviceMode, clipLength, artist, album)));
            } else {
                serviceMode = 2;
                getContext().startService(new Intent(getContext(), CutService.class)
                        .putExtra("enity", videoEntity)
                        .putExtra("DATA", new Data(args, title, outputPath, serviceMode, clipLength, artist, album)));
            }
            customFileName = null;
            savePath = null;
            convertState = 0;
            getContext().sendBroadcast(new Intent("dialog_decode"));
        } else {
            Toast.makeText(getContext(), getString(R.string.task_is_running), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each call replaces the dialog field, so the dismiss calls in onClick act on whichever dialog
     * was shown last.
     */
    private void showDialogView(View dialogView) {
        dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setView(dialogView);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Prefills the info dialog with the current tag values; both branches set the same fields in
     * the same way.
     */
    private void restoreInfoDialog() {
        View infoView = getLayoutInflater().inflate(R.layout.dialog_info, null);
        showDialogView(infoView);
        infoView.findViewById(R.id.btn_ok).setOnClickListener(this);
        infoView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        titleInput = infoView.findViewById(R.id.edt_title);
        artistInput = infoView.findViewById(R.id.edt_artist);
        albumInput = infoView.findViewById(R.id.edt_album);

        dialog.setTitle(getString(R.string.info));

        if (isAudioSource()) {
            titleInput.setText(title);
            artistInput.setText(artist);
            albumInput.setText(album);
        } else {
            titleInput.setText(title);
            artistInput.setText(artist);
            albumInput.setText(album);
        }
    }

    /**
     * Does nothing when there is no video entity, and the popup is then left for its caller to
     * dismiss. The mode must fit the array for the source: 0 to 2 for MP4 and 0 to 1 for other
     * videos.
     */
    private void selectFormat(int mode, PopupMenu popup) {

        if (videoEntity != null) {
            if (getFileExtension(videoEntity.getPath()).equals(MP4_EXTENSION)) {
                outputExtension = copyExtensions[mode];
                formatText.setText(copyFormatLabels[mode]);
                popup.dismiss();
            } else {
                outputExtension = mp3Extensions[mode];
                formatText.setText(mp3FormatLabels[mode]);
                popup.dismiss();
            }
        }
    }

    /**
     * The mode must be 0 to 4, and the same index sets both the value sent to the service and the
     * label.
     */
    private void selectBitrate(int mode, PopupMenu popup) {
        selectedBitrate = ffmpegBitrates[mode];
        bitrateText.setText(bitrateLabels[mode]);
        popup.dismiss();
    }

    @Override
    public void onDetach() {
        // Undoes the registration in findViews and frees any preview player still held.
        getContext().unregisterReceiver(saveReceiver);
        if (previewPlayer != null) {
            previewPlayer.stop();
            previewPlayer.reset();
            previewPlayer.release();
            previewPlayer = null;
        }
        super.onDetach();
    }

}
