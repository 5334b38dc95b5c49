/*
 * Displays a video with a draggable timeline, lets the user name the output in a save dialog
 * opened from the toolbar's done item, then runs an FFmpeg stream-copy cut between the timeline's
 * left and right handles and registers the result with the media store. initViews must run first:
 * it registers the save-path receiver, binds the views and reads the video passed in the
 * "video_enity" argument. showSaveDialog must then run before startConversion, because it creates
 * fileNameEdit, the current dialog and savePath. The FFmpeg callbacks and the progress dialog
 * share clipDuration, outputPath and the conversionFailed flag.
 */
package com.landaria.videotomp3.audio;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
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

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.landaria.videotomp3.activity.MainActivity;
import com.landaria.videotomp3.custom.RangeSeekBar;
import com.landaria.videotomp3.model.AudioEnity;
import com.landaria.videotomp3.model.AudioSave;
import com.landaria.videotomp3.model.Data;
import com.landaria.videotomp3.model.VideoEnity;
import com.landaria.videotomp3.service.CutService;
import com.landaria.videotomp3.utils.MediaUtils;
import com.landaria.videotomp3.utils.PrefsUtils;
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
 * Most fields are written by one method and read by another, so the order of dialog clicks decides
 * which values a conversion sees.
 */
public class VideoCutterFragment extends BaseFragment implements View.OnClickListener {
    private static final String VIDEO_EXT = ".mp4";
    /**
     * These are indexes into formatLabels and audioExtensions; onFormatSelected compares the
     * chosen index against FORMAT_AAC.
     */
    private static final int FORMAT_AAC_COPY = 0;
    private static final int FORMAT_MP3 = 1;
    private static final int FORMAT_AAC = 2;
    private static final int DEFAULT_FORMAT = 2;

    /**
     * Static, so the value is shared by every instance; startCutService resets it to 0.
     */
    public static int convertStatus = 0;
    public static int defaultBitrateIndex = 2;

    private AlertDialog dialog;
    private View headerView;
    private View bottomView;
    private View spacerView;
    private View footerView;
    private FrameLayout audioContainer;
    private ProgressDialog progressDialog;
    private MainActivity mainActivity;
    private String savePath;

    private EditText titleEdit;
    private EditText artistEdit;
    private EditText albumEdit;
    private EditText durationEdit;
    private VideoViews videoView;
    private VideoTimelineView timelineView;
    private VideoControllerView controllerView;
    private EditText fileNameEdit;
    private List<AudioSave> existingAudioList;
    private RangeSeekBar rangeSeekBar;
    private ImageView bitrateIconView;
    private FFmpeg ffmpeg;

    /**
     * Built in startConversion from savePath, the typed name and the source extension;
     * cancelConversion and registerMediaEntry both read it.
     */
    public String outputPath = null;
    public String outputTitle;
    public String outputArtist;
    public String outputAlbum;
    public String[] ffmpegArgs;
    /**
     * Length of the cut in whole seconds (end minus start); onProgress uses it to turn FFmpeg's
     * time output into a percentage.
     */
    public int clipDuration = 0;
    boolean copyAudio = false;
    String outputName = null;
    private int selectedIndex = 0;

    private Toolbar toolbar;
    private ImageView thumbnailView;
    private ImageView dividerView;
    private ImageView playPauseButton;
    private ImageView videoThumbView;
    private ImageView formatIcon;
    private TextView formatText;
    private TextView bitrateText;
    private AlertDialog.Builder dialogBuilder;
    private AudioEnity selectedAudio = null;
    private String selectedFormat = null;
    private String selectedBitrate = null;
    private String ffmpegBitrates = null;
    private VideoEnity videoEntity = null;

    /**
     * Indexed by the format choice, so only entries 0 to 2 are reached through onFormatSelected,
     * matching the three formatLabels.
     */
    private String[] audioExtensions = {".mp3", ".wav", ".m4a", ".aac", ".ogv"};
    private String[] formatLabels = {"AAC (Copy)", "MP3", "AAC"};
    private String[] bitrateLabels = {"128kbps", "160kbps", "192kbps", "256kbps", "320kbps"};
    private String[] bitrateValues = {"128k", "160k", "192k", "256k", "320k"};
    private String[] ffmpegBitratesArr = {"128k", "192k", "256k"};
    private String[] bitrateLabelsShort = {"128kbps", "192kbps", "256kbps"};

    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH_mm_ss", Locale.US);
    private int serviceMode = 0;
    private MediaPlayer player = null;
    private MediaPlayer previewPlayer = null;
    private boolean playerFailed = false;
    private boolean isPlaying = false;

    /**
     * Both "SavePath" and "update_data" are registered, but only "SavePath" changes state,
     * overwriting savePath with the "path" extra; every other action falls through to default.
     */
    private BroadcastReceiver saveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "SavePath":
                        savePath = intent.getStringExtra("path");
                        break;
                    default:
                        break;
                }
            }
        }
    };
    private String pendingName = null;
    /**
     * Extensions that extensionOf may keep for the output file; any source extension not listed
     * here falls back to VIDEO_EXT.
     */
    private String[] videoExtensions = {".mp4", ".mkv", ".flv", ".avi", ".wmv", ".flac", ".amr", ".msv", ".wma", ".wv", ".8svx", ".opus", ".m4b", ".m4p"};
    private boolean pendingCancel = false;
    /**
     * Set by onFailure or onSuccess and read by onProgress and onFinish; onFinish clears it after
     * a failure so the next run starts clean.
     */
    boolean conversionFailed = false;

    /**
     * Dragging a timeline handle pauses playback first, so the controller's paused state matches
     * the view, and then seeks the video to the handle's progress cast to int.
     */
    private void setupTimeline() {
        this.timelineView.reset();
        this.timelineView.setVideoPath(this.videoEntity.getPath());
        this.timelineView.setOnProgressChangeListener((type, progress) -> {
            if (this.videoView.isPlaying()) {
                this.videoView.pause();
                this.controllerView.onVideoPaused();
            }
            this.videoView.seekTo((int) progress);
        });
    }

    /**
     * The three media callbacks are left empty; only the prepared listener does work.
     */
    private void setupVideoView() {
        this.videoView.setVideoPath(this.videoEntity.getPath());
        this.videoView.setMediaListener(new VideoViews.MediaListener() {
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
        // The handle listener is switched off around the start/pause pair and back on afterwards,
        // so the view is started and paused once at load without the listener reacting.
        this.videoView.setOnPreparedListener(mp -> {
            this.videoView.setHandleListener(false);
            this.videoView.start();
            this.videoView.pause();
            this.videoView.setHandleListener(true);
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both views are null until findViews has run, so this guard covers a pause before
        // initViews.
        if (this.videoView != null && this.controllerView != null) {
            this.videoView.pause();
            this.controllerView.onVideoPaused();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_cutter, container, false);
    }

    /**
     * Must run before setupVideoView and setupTimeline, which use the views bound here; the FFmpeg
     * instance obtained here is used later by runFfmpeg and cancelConversion.
     */
    private void findViews() {
        this.ffmpeg = FFmpeg.getInstance(getContext());
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle(null);
        this.mainActivity = (MainActivity) getActivity();
        this.existingAudioList = new ArrayList<>();
        this.rangeSeekBar = (RangeSeekBar) findView(R.id.range_seek_bar);
        this.playPauseButton = (ImageView) findView(R.id.iv_play_pause);
        this.thumbnailView = (ImageView) findView(R.id.image_thumbnail);
        this.dividerView = (ImageView) findView(R.id.img_divider);
        this.formatText = (TextView) findView(R.id.tv_format);
        this.bitrateText = (TextView) findView(R.id.tv_bitrate);
        this.videoThumbView = (ImageView) findView(R.id.iv_thumb_video);
        this.bitrateIconView = (ImageView) findView(R.id.iv_bitrate);
        this.timelineView = (VideoTimelineView) findView(R.id.video_timeline);
        this.videoView = (VideoViews) findView(R.id.video_view);
        // The same foreground view is both the video's dependent view and the controller, and the
        // controller is bound back to the video view.
        this.videoView.setDependentView(findView(R.id.foreground_video));
        this.controllerView = (VideoControllerView) findView(R.id.foreground_video);
        this.controllerView.setViewVideoView(this.videoView);
        this.footerView = findView(R.id.footer);
        this.audioContainer = (FrameLayout) findView(R.id.viewAudio);
        this.playPauseButton.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        IntentFilter saveFilter = new IntentFilter();
        saveFilter.addAction("SavePath");
        saveFilter.addAction("update_data");
        // Paired with the unregister in onDetach; a second initViews without onDetach would
        // register the same receiver twice.
        getContext().registerReceiver(saveReceiver, saveFilter);
        setupToolbar();
        findViews();
        dividerView.setVisibility(View.GONE);
        playPauseButton.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        footerView.setVisibility(View.VISIBLE);
        videoThumbView.setVisibility(View.VISIBLE);
        timelineView.setVisibility(View.VISIBLE);
        controllerView.setVisibility(View.VISIBLE);
        // When the argument is absent, a toast is shown and the video, timeline and metadata
        // fields stay unset.
        this.videoEntity = getArguments().getParcelable("video_enity");
        if (this.videoEntity != null) {
            outputArtist = this.videoEntity.getArtist();
            outputAlbum = videoEntity.getAlbum();
            outputTitle = videoEntity.getTitle();
            this.toolbar.setTitle(this.videoEntity.getTitle());
            setupVideoView();
            setupTimeline();
        } else {
            Toast.makeText(mainActivity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
        }
    }

    private void setupToolbar() {
        this.toolbar = (Toolbar) findView(R.id.toolbar);
        this.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        // Back navigation pops the fragment back stack instead of finishing the activity.
        toolbar.setNavigationOnClickListener(view -> getFragmentManager().popBackStack());
        toolbar.inflateMenu(R.menu.menu_done);
        // showSaveDialog returns true, so the menu click counts as handled.
        toolbar.getMenu().findItem(R.id.item_done).setOnMenuItemClickListener(item -> showSaveDialog());
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // Cancelling the info dialog restores title, album and artist from the source
                // before closing, discarding any edits.
                refreshInfoFromSource();
                dialog.dismiss();
                break;
            case R.id.btn_local_cancel:
                this.dialog.dismiss();
                // Clearing savePath here means the next showSaveDialog recomputes it from
                // preferences or the default folder.
                this.savePath = null;
                break;
            case R.id.btn_local_ok:
                startConversion();
                break;
            case R.id.btn_ok:
                confirmInfo();
                break;
            case R.id.iv_play_pause:
                // When playerFailed is set, a toast is shown instead of touching the player.
                if (playerFailed) {
                    Toast.makeText(mainActivity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    togglePlayback();
                    break;
                }
        }
    }

    @Override
    public void onStop() {
        // The preview is paused before the superclass stops, while the player and button still
        // exist.
        pausePreview();
        super.onStop();
    }

    /**
     * Has three paths: not playing and no player creates a new player, not playing with a player
     * resumes it, and playing pauses it.
     */
    private void togglePlayback() {
        if (!isPlaying) {
            if (player == null) {
                try {
                    playPauseButton.setImageResource(R.drawable.ic_pause_video);
                    player = new MediaPlayer();
                    player.setDataSource(selectedAudio.getPath());
                    // prepare() is synchronous, so the source is ready here and the seek to the
                    // range's minimum value can follow directly; an IOException from setDataSource
                    // or prepare only shows a toast.
                    player.prepare();
                    player.setOnPreparedListener(mp -> player.start());
                    player.seekTo(rangeSeekBar.getSelectedMinValue());
                } catch (IOException e) {
                    Toast.makeText(mainActivity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
                }
                // If the position already equals the range's absolute maximum, the new player is
                // released at once, so the next toggle builds a fresh one.
                if (this.player != null && this.player.getCurrentPosition() == rangeSeekBar.getAbsoluteMaxValue()) {
                    isPlaying = false;
                    playPauseButton.setImageResource(R.drawable.ic_pause_video);
                    this.player.stop();
                    this.player.reset();
                    this.player.release();
                    this.player = null;
                }
                if (this.player != null) {
                    // On completion the player is released, so player becomes null again and the
                    // next toggle takes the create path.
                    this.player.setOnCompletionListener(mp -> onPreviewComplete());
                }
                this.isPlaying = true;
                return;
            }
            isPlaying = true;
            resumePreview();
            return;
        }
        isPlaying = false;
        playPauseButton.clearAnimation();
        pausePreview();
    }

    /**
     * Sets the play icon, stops, resets and releases the player, and nulls the reference so
     * togglePlayback recreates it.
     */
    private void onPreviewComplete() {
        this.isPlaying = false;
        playPauseButton.setImageResource(R.drawable.ic_play_video);
        this.player.stop();
        this.player.reset();
        this.player.release();
        this.player = null;
    }

    /**
     * Only shows the pause icon and restarts an existing player; with no player, nothing plays.
     */
    private void resumePreview() {
        playPauseButton.setImageResource(R.drawable.ic_pause_video);
        if (this.player != null) {
            this.player.start();
        }
    }

    /**
     * Also makes the button visible, because initViews hides it.
     */
    private void pausePreview() {
        if (this.player != null) {
            this.playPauseButton.setVisibility(View.VISIBLE);
            this.playPauseButton.setImageResource(R.drawable.ic_play_video);
            this.player.pause();
        }
    }

    /**
     * A selected audio entity takes priority; otherwise the metadata comes from the video entity,
     * which must then be non-null.
     */
    private void refreshInfoFromSource() {
        if (hasSelectedAudio()) {
            outputTitle = selectedAudio.getName();
            outputAlbum = selectedAudio.getAlbum();
            outputArtist = selectedAudio.getArtist();
            return;
        }
        outputTitle = videoEntity.getTitle();
        outputAlbum = videoEntity.getAlbum();
        outputArtist = videoEntity.getArtist();
    }

    /**
     * Strips everything before the last dot and keeps the rest only if it is listed exactly:
     * "/sd/movie.mkv" gives ".mkv", while "/sd/movie.mov" or "/sd/movie.MKV" gives ".mp4" because
     * the match is case-sensitive. A path with no dot makes lastIndexOf return -1, and substring
     * then throws.
     */
    private String extensionOf(String filePath) {
        String extension = VIDEO_EXT;
        String withoutExtension = filePath.substring(0, filePath.lastIndexOf("."));
        for (String videoExtension : videoExtensions) {
            if (filePath.replace(withoutExtension, "").equals(videoExtension)) {
                extension = videoExtension;
                break;
            }
        }
        return extension;
    }

    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    private void confirmInfo() {
        if (titleEdit.getText().toString().isEmpty() || titleEdit.getText().toString().isEmpty() || albumEdit.getText().toString().isEmpty()) {
            Toast.makeText(mainActivity, getString(R.string.cannot_empty_name), Toast.LENGTH_SHORT).show();
            return;
        }
        outputTitle = titleEdit.getText().toString().trim();
        outputArtist = artistEdit.getText().toString().trim();
        outputAlbum = albumEdit.getText().toString().trim();
        dialog.dismiss();
    }

    private void confirmFileName() {
        // Without a format choice, the extension defaults to the first audio extension.
        String extension = selectedFormat == null ? audioExtensions[0] : selectedFormat;
        if (fileNameEdit.getText().toString().trim().isEmpty()) {
            Toast.makeText(mainActivity, getString(R.string.path_not_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        boolean nameExists = false;
        for (AudioSave audioSave : existingAudioList) {
            String savedFileName = new File(audioSave.getFilePath()).getName();
            // This is a substring match, not an equality check: typing "song" with ".mp3" also
            // collides with a saved "mysong.mp3".
            if (savedFileName.contains(fileNameEdit.getText().toString().trim() + extension)) {
                nameExists = true;
            }
        }
        if (nameExists) {
            Toast.makeText(getContext(), getString(R.string.name_file_exist), Toast.LENGTH_SHORT).show();
            return;
        }
        outputName = fileNameEdit.getText().toString().trim();
        dialog.dismiss();
    }

    /**
     * These are ARGB colours passed to setTextColor, not resource ids.
     */
    private void setBitrateHighlight(boolean active) {
        // Active shows white text with the dark drop arrow; inactive shows gray text with the
        // other arrow icon.
        if (active) {
            bitrateText.setTextColor(Color.WHITE);
            bitrateIconView.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
            return;
        }
        bitrateText.setTextColor(Color.GRAY);
        bitrateIconView.setImageResource(R.drawable.ic_arrow_drop_50);
    }

    @SuppressLint({"SetTextI18n"})
    private boolean showSaveDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_save_file, null);
        showDialog(dialogView);
        dialogView.findViewById(R.id.btn_local_ok).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_local_cancel).setOnClickListener(this);
        this.fileNameEdit = dialogView.findViewById(R.id.edt_name_file);
        // The saved preference wins; otherwise a fixed folder on primary external storage is used
        // and created if missing, and a mkdirs failure is not checked.
        String savedPath = PrefsUtils.getInstance().getWithDefault("local_save_file", String.class, null);
        if (savedPath == null) {
            savedPath = "/storage/emulated/0/VideoToAudio/Video/";
            File defaultDir = new File(savedPath);
            if (!defaultDir.exists()) {
                defaultDir.mkdirs();
            }
        }
        // This overwrites any path that arrived earlier through the "SavePath" broadcast.
        savePath = savedPath;
        // The name survives later openings of the dialog until startCutService clears it; a fresh
        // one at 14:05:09 would be "VC_14_05_09".
        if (outputName == null) {
            outputName = "VC_" + new SimpleDateFormat("HH_mm_ss", Locale.US).format(new Date(System.currentTimeMillis()));
            fileNameEdit.setText(outputName);
            return true;
        }
        fileNameEdit.setText(outputName);
        return true;
    }

    private boolean hasSelectedAudio() {
        return selectedAudio != null;
    }

    private void startConversion() {
        // A new progress dialog is made for every run, replacing the one from findViews; its
        // negative button kills FFmpeg and deletes the partial output.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> cancelConversion());
        progressDialog.setMax(100);
        progressDialog.setMessage(getString(R.string.convert_is_running) + "...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Resets MainActivity's shared cancel flag before a new run.
        MainActivity.cancelRequested = 0;
        // The progress dialog is already showing, so it is closed again when this check returns.
        if (fileNameEdit.getText().toString().trim().isEmpty()) {
            progressDialog.dismiss();
            Toast.makeText(getContext(), getString(R.string.input_name_record_again), Toast.LENGTH_SHORT).show();
            return;
        }
        // The save dialog closes only after the name check passes, so an empty name leaves it open
        // for another try.
        dialog.dismiss();
        final String extension = extensionOf(videoEntity.getPath());
        // The output keeps the source's container extension, because the command below copies the
        // streams rather than re-encoding them.
        outputPath = new File(savePath, fileNameEdit.getText().toString().trim() + extension).getPath();
        if (outputTitle == null) {
            outputTitle = fileNameEdit.getText().toString().trim();
        }
        // Each handle position times the video length is divided by 1000 and rounded: left 0.25
        // and right 0.75 on a length of 120000 give 30 and 90, so clipDuration is 60.
        final int startTime = Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength() / 1000.0f);
        final int endTime = Math.round(timelineView.getRightProgress() * timelineView.getVideoLength() / 1000.0f);
        clipDuration = endTime - startTime;
        // Handles that round to the same second, such as 0.400 and 0.405 on 60000 (24.0 and 24.3,
        // both 24), give 0 and only show a toast.
        if (clipDuration == 0) {
            progressDialog.dismiss();
            Toast.makeText(getContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
        } else {
            // -ss and -t follow -i, so they apply to the output: start offset and length in
            // seconds, with "-c copy" copying every stream.
            ffmpegArgs = new String[]{"-i", videoEntity.getPath(), "-ss", "" + startTime, "-t", String.valueOf(clipDuration), "-c", "copy", outputPath};
            runFfmpeg(ffmpegArgs);
        }
    }

    private void cancelConversion() {
        // After the process is killed, the partly written file is deleted; if outputPath is still
        // null, the File constructor throws the NullPointerException caught below.
        this.ffmpeg.killRunningProcesses();
        try {
            File outputFile = new File(this.outputPath);
            outputFile.delete();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false without touching the media store if FFmpeg produced no file; otherwise it
     * inserts or updates a row keyed by the _data path.
     */
    private boolean registerMediaEntry(Context context) {
        File outputFile = new File(this.outputPath);
        if (!outputFile.exists()) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("mime_type", "audio/*");
        values.put("title", this.fileNameEdit.getText().toString().trim());
        values.put("artist", "<Unknow>");
        values.put("_data", this.outputPath);
        long duration = MediaUtils.getFileDuration(context, this.outputPath);
        values.put("duration", duration);
        ContentResolver resolver = context.getContentResolver();
        Uri mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = resolver.query(mediaUri, null, "_data = ?", new String[]{this.outputPath}, null);
        // No matching row (or no cursor) means a new entry is inserted and a media-scanner
        // broadcast is sent for its URI; an existing row is updated in place.
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) {
                cursor.close();
            }
            Uri insertedUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, insertedUri));
        } else {
            resolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, "_data = ?", new String[]{this.outputPath});
            cursor.close();
        }
        return true;
    }

    /**
     * The callbacks share conversionFailed: onSuccess or onFailure sets it, onProgress only moves
     * the bar while it is false, and onFinish uses it to choose between the success and error
     * paths.
     */
    private void runFfmpeg(final String[] params) {
        try {
            this.ffmpeg.execute(params, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    VideoCutterFragment.this.conversionFailed = true;
                    Log.e("xxx", "FAILED with output: " + s + "______");
                }

                @Override
                public void onSuccess(String s) {
                    VideoCutterFragment.this.conversionFailed = false;
                    Log.e("xxx", "Success " + s);
                }

                @Override
                public void onProgress(String s) {
                    Log.e("xxx", " " + s);
                    if (!VideoCutterFragment.this.conversionFailed) {
                        // parseProgressSeconds receives FFmpeg's progress line and clipDuration,
                        // and its result is cast to int for the 0 to 100 bar.
                        VideoCutterFragment.this.progressDialog.setProgress((int) MediaUtils.parseProgressSeconds(s, VideoCutterFragment.this.clipDuration));
                    }
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                    Log.e("converter", "Success finish ");
                    if (!VideoCutterFragment.this.conversionFailed) {
                        Toast.makeText(VideoCutterFragment.this.getContext(), VideoCutterFragment.this.getString(R.string.complete_convert), Toast.LENGTH_SHORT).show();
                        VideoCutterFragment.this.registerMediaEntry(VideoCutterFragment.this.getContext());
                        // After 500 ms, the bar is set to 100 and closed, and the interstitial is
                        // requested only when the host is a MainActivity.
                        new Handler().postDelayed(() -> {
                            VideoCutterFragment.this.progressDialog.setProgress(100);
                            VideoCutterFragment.this.progressDialog.dismiss();
                            if (VideoCutterFragment.this.getActivity() instanceof MainActivity) {
                                ((MainActivity) VideoCutterFragment.this.getActivity()).showInterstitialAd();
                            }
                        }, 500);
                        return;
                    }
                    // Clearing the flag here lets the next run report progress again.
                    VideoCutterFragment.this.conversionFailed = false;
                    VideoCutterFragment.this.progressDialog.dismiss();
                    Toast.makeText(VideoCutterFragment.this.getContext(), VideoCutterFragment.this.getString(R.string.cannot_convert_this_file), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException ex) {
        }
    }

    /**
     * An empty command only shows a toast; otherwise mode 1 sends the selected audio and mode 2
     * sends the video, each with a Data bundle of the command, output path, duration and metadata.
     */
    private void startCutService(String[] cmd) {
        if (cmd.length == 0) {
            Toast.makeText(getContext(), getString(R.string.task_is_running), Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.selectedAudio != null) {
            this.serviceMode = 1;
            getContext().startService(new Intent(getContext(), CutService.class).putExtra("enity", this.selectedAudio).putExtra("DATA", new Data(cmd, this.outputTitle, this.outputPath, this.serviceMode, this.clipDuration, this.outputArtist, this.outputAlbum)));
        } else {
            this.serviceMode = 2;
            getContext().startService(new Intent(getContext(), CutService.class).putExtra("enity", this.videoEntity).putExtra("DATA", new Data(cmd, this.outputTitle, this.outputPath, this.serviceMode, this.clipDuration, this.outputArtist, this.outputAlbum)));
        }
        // Clearing name and path makes the next save dialog generate a fresh name and recompute
        // the folder.
        this.outputName = null;
        this.savePath = null;
        convertStatus = 0;
        getContext().sendBroadcast(new Intent("dialog_decode"));
    }

    /**
     * Replaces the dialog field each time, so the dismiss calls in onClick and startConversion act
     * on the most recently shown dialog.
     */
    private void showDialog(View view) {
        this.dialogBuilder = new AlertDialog.Builder(getContext());
        this.dialogBuilder.setView(view);
        this.dialog = this.dialogBuilder.create();
        this.dialog.show();
    }

    /**
     * Fills the fields from the current output values, which initViews or refreshInfoFromSource
     * set beforehand.
     */
    private void showInfoDialog() {
        View infoView = getLayoutInflater().inflate(R.layout.dialog_info, null);
        showDialog(infoView);
        infoView.findViewById(R.id.btn_ok).setOnClickListener(this);
        infoView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        this.titleEdit = infoView.findViewById(R.id.edt_title);
        this.artistEdit = infoView.findViewById(R.id.edt_artist);
        this.albumEdit = infoView.findViewById(R.id.edt_album);
        dialog.setTitle(getString(R.string.info));
        if (hasSelectedAudio()) {
            titleEdit.setText(outputTitle);
            artistEdit.setText(outputArtist);
            albumEdit.setText(outputAlbum);
            return;
        }
        titleEdit.setText(outputTitle);
        artistEdit.setText(outputArtist);
        this.albumEdit.setText(this.outputAlbum);
    }

    /**
     * copyAudio becomes true only for index FORMAT_AAC; index 1, for example, sets the extension
     * ".mp3" and the label "MP3".
     */
    private void onFormatSelected(int index, PopupMenu popupMenu) {
        if (index == FORMAT_AAC) {
            this.copyAudio = true;
        } else {
            this.copyAudio = false;
        }
        selectedFormat = audioExtensions[index];
        formatText.setText(formatLabels[index]);
        popupMenu.dismiss();
    }

    /**
     * The value and label come from parallel arrays: index 3 gives "256k" and "256kbps".
     */
    private void onBitrateSelected(int index, PopupMenu popupMenu) {
        this.selectedBitrate = bitrateValues[index];
        bitrateText.setText(this.bitrateLabels[index]);
        popupMenu.dismiss();
    }

    @Override
    public void onDetach() {
        // Matches the registration in initViews; the player is released here as well, so no
        // preview outlives the fragment.
        getContext().unregisterReceiver(this.saveReceiver);
        if (this.player != null) {
            this.player.stop();
            this.player.reset();
            this.player.release();
            this.player = null;
        }
        super.onDetach();
    }

}
