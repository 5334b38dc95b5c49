/*
 * Drives the video cutter through the UI. A four-second video is added, opened from the Video
 * cutter tile, trimmed by dragging on the timeline and saved through the save dialog, which runs
 * ffmpeg through FFmpeg.getInstance. The first test checks the output's length and media-store
 * duration, the refusal of a blank name, and saving into a folder chosen by a SavePath broadcast.
 * The second test checks that a span dragged down to nothing is refused before ffmpeg starts.
 * openSaveDialog triggers the toolbar's done item and returns the latest dialog.
 */
package com.landaria.videotomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.landaria.videotomp3.activity.MainActivity;
import com.landaria.videotomp3.audio.VideoCutterFragment;
import com.landaria.videotomp3.view.video.VideoTimelineView;
import com.tuanabc.videotoaudio.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** A span of a video is copied into VideoToAudio/Video and entered in the media store. */
public class VideoCutterTest extends DeviceTest {

    @Test
    public void pickSpanAndCut() {
        addVideo(MEDIA, "Holiday", 4);
        MainActivity home = startApp();
        // item_setting is the tile labelled Video cutter, as the title check below confirms.
        click(home.findViewById(R.id.lnMain), R.id.item_setting);
        View list = top(home).getView();
        assertEquals("Video cutter", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle());
        row(list, R.id.recycle_view, 0).performClick();
        idle();

        VideoCutterFragment cutter = (VideoCutterFragment) top(home);
        VideoTimelineView timeline = cutter.getView().findViewById(R.id.video_timeline);
        // The drag starts on the right handle at the track's end and moves it half the track width
        // left, so the 4 s video keeps its first 2 s.
        float right = timeline.getWidth() - timeline.getPaddingRight();
        float width = right - timeline.getPaddingLeft();
        drag(timeline, right, right - width / 2);

        Dialog save = openSaveDialog(cutter);
        EditText name = save.findViewById(R.id.edt_name_file);
        // The default name is VC_ followed by three two-digit groups.
        assertTrue(name.getText().toString().matches("VC_\\d\\d_\\d\\d_\\d\\d"));
        name.setText("cut");
        click(save.getWindow().getDecorView(), R.id.btn_local_ok);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        File out = new File(OUT_VIDEO, "cut.mp4");
        knowDuration(out, 2000);
        waitFor(() -> !FFmpeg.getInstance(app).isFFmpegCommandRunning());
        // Advancing the main looper runs the callbacks that were posted when ffmpeg ended, and
        // anything the cutter schedules after them, before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));

        assertFalse(progress.isShowing());
        assertEquals(2.0, probeSeconds(out), 0.3);
        try (Cursor row = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"duration"}, "_data = ?", new String[]{out.getPath()}, null)) {
            assertTrue(row.moveToFirst());
            // The media-store row for the new file is expected to hold the cut's 2000 ms.
            assertEquals(2000, row.getLong(0));
        }

        Dialog again = openSaveDialog(cutter);
        ((EditText) again.findViewById(R.id.edt_name_file)).setText(" ");
        click(again.getWindow().getDecorView(), R.id.btn_local_ok);
        assertEquals(home.getString(R.string.input_name_record_again), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(out.exists());

        Dialog elsewhere = openSaveDialog(cutter);
        // The broadcast changes the destination folder while the dialog is open, so the file is
        // expected under MEDIA with the default name still in the field.
        app.sendBroadcast(new Intent("SavePath").putExtra("path", MEDIA.getPath()));
        idle();
        click(elsewhere.getWindow().getDecorView(), R.id.btn_local_ok);
        waitFor(() -> !FFmpeg.getInstance(app).isFFmpegCommandRunning());
        assertTrue(new File(MEDIA, ((EditText) elsewhere.findViewById(R.id.edt_name_file)).getText() + ".mp4").exists());
    }

    @Test
    public void aSpanThatRoundsToZeroIsRefused() {
        addVideo(MEDIA, "Holiday", 4);
        MainActivity home = startApp();
        click(home.findViewById(R.id.lnMain), R.id.item_setting);
        row(top(home).getView(), R.id.recycle_view, 0).performClick();
        idle();
        VideoCutterFragment cutter = (VideoCutterFragment) top(home);
        VideoTimelineView timeline = cutter.getView().findViewById(R.id.video_timeline);
        // Dragging the right handle to x 0 leaves a span that rounds to zero seconds.
        drag(timeline, timeline.getWidth() - timeline.getPaddingRight(), 0);

        Dialog save = openSaveDialog(cutter);
        click(save.getWindow().getDecorView(), R.id.btn_local_ok);
        assertEquals(home.getString(R.string.time_fail), ShadowToast.getTextOfLatestToast());
        // The refusal comes before any ffmpeg run is started.
        assertFalse(FFmpeg.getInstance(app).isFFmpegCommandRunning());
    }

    private static Dialog openSaveDialog(VideoCutterFragment cutter) {
        ((Toolbar) cutter.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_done, 0);
        idle();
        return ShadowDialog.getLatestDialog();
    }
}
