/*
 * Drives the Video to MP3 screen. A video is found by search, a span is picked on the timeline and
 * playback is toggled. The save dialog then starts a service whose Data job carries the span in
 * its ffmpeg arguments, and runCutService runs that job before the output's probed length and
 * media-store duration are checked. Two more cases follow. A .mkv source is saved as an .mp3,
 * where the .mp4 one gives an .aac. A ConvertFragment whose arguments name no file shows file_fail
 * and leaves the back stack empty.
 */
package com.landaria.videotomp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.landaria.videotomp3.activity.MainActivity;
import com.landaria.videotomp3.audio.ConvertFragment;
import com.landaria.videotomp3.model.Data;
import com.landaria.videotomp3.view.video.VideoTimelineView;
import com.landaria.videotomp3.view.video.VideoViews;
import com.tuanabc.videotoaudio.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** A span of a video becomes an audio file in VideoToAudio/Audio and in the media store. */
public class VideoToMp3Test extends DeviceTest {

    @Test
    public void searchPickSpanAndConvert() {
        addVideo(MEDIA, "Holiday", 4);
        addVideo(MEDIA, "Beach", 3);
        MainActivity home = startApp();
        click(home.findViewById(R.id.lnMain), R.id.item_video);

        View list = top(home).getView();
        assertEquals("Video to MP3", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle());
        // Beach, added second, is expected first in the list.
        assertEquals("Beach", ((TextView) row(list, R.id.recycle_view, 0).findViewById(R.id.tv_title)).getText());
        SearchView search = (SearchView) ((Toolbar) list.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.itemSearch).getActionView();
        // The upper-case query HOLI is expected to match Holiday, leaving one row.
        search.setQuery("HOLI", false);
        assertEquals(1, rowCount(list, R.id.recycle_view));
        row(list, R.id.recycle_view, 0).performClick();
        idle();

        ConvertFragment convert = (ConvertFragment) top(home);
        View screen = convert.getView();
        VideoTimelineView timeline = screen.findViewById(R.id.video_timeline);
        // The length is in milliseconds, so the 4-second video gives 4000.
        assertEquals(4000, timeline.getVideoLength());
        float left = timeline.getPaddingLeft();
        float width = timeline.getWidth() - left - timeline.getPaddingRight();
        // The left handle moves a quarter of the track right, so the span starts at 4000 / 4 =
        // 1000 ms and runs to the end, 3 s long; the job checked below carries -ss 1 -t 3.
        drag(timeline, left, left + width / 4);
        VideoViews video = screen.findViewById(R.id.video_view);
        // Tapping the foreground overlay toggles playback, first on and then off.
        click(screen, R.id.foreground_video);
        assertTrue(video.isPlaying());
        click(screen, R.id.foreground_video);
        assertFalse(video.isPlaying());

        click(screen, R.id.convert);
        Dialog save = ShadowDialog.getLatestDialog();
        EditText name = save.findViewById(R.id.edt_name_file);
        assertTrue(name.getText().toString().matches("AC_\\d\\d_\\d\\d_\\d\\d"));
        // A blank name is refused with a toast, and no service is started.
        name.setText(" ");
        click(save.getWindow().getDecorView(), R.id.btn_local_ok);
        assertEquals(home.getString(R.string.name_file_can_not_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).peekNextStartedService());

        name.setText("clip");
        click(save.getWindow().getDecorView(), R.id.btn_local_ok);
        Data job = shadowOf(app).peekNextStartedService().getParcelableExtra("DATA");
        // Arguments 2 to 5 hold the span: the start second after -ss and the length in seconds
        // after -t.
        String[] span = Arrays.copyOfRange(job.getSources(), 2, 6);
        assertArrayEquals(new String[]{"-ss", "1", "-t", "3"}, span);
        runCutService();

        // The .mp4 source gives an .aac file in OUT_AUDIO.
        File out = new File(OUT_AUDIO, "clip.aac");
        assertEquals(3.0, probeSeconds(out), 0.3);
        try (Cursor row = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"duration"}, "_data = ?", new String[]{out.getPath()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(3000, row.getLong(0));
        }
    }

    @Test
    public void aVideoThatIsNotMp4BecomesMp3AsItsLabelSays() {
        addVideo(MEDIA, "Trip", ".mkv", 3);
        MainActivity home = startApp();
        click(home.findViewById(R.id.lnMain), R.id.item_video);
        row(top(home).getView(), R.id.recycle_view, 0).performClick();
        idle();
        View screen = top(home).getView();
        // For a .mkv source the format label reads MP3, and the file produced below has that
        // extension.
        assertEquals("MP3", ((TextView) screen.findViewById(R.id.tv_format)).getText().toString());
        click(screen, R.id.convert);
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.edt_name_file)).setText("trip");
        click(save.getWindow().getDecorView(), R.id.btn_local_ok);
        runCutService();
        assertEquals(3.0, probeSeconds(new File(OUT_AUDIO, "trip.mp3")), 0.3);
    }

    @Test
    public void anAudioSourceWithoutItsFileGoesBack() {
        MainActivity home = startApp();
        Bundle args = new Bundle();
        // The arguments hold only audio=1 and name no file, so the fragment is expected to show
        // file_fail and leave the back stack empty.
        args.putInt("audio", 1);
        ConvertFragment convert = new ConvertFragment();
        convert.setArguments(args);
        home.getSupportFragmentManager().beginTransaction().add(R.id.lnMain, convert).addToBackStack(null).commit();
        idle();
        assertEquals(home.getString(R.string.file_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
    }
}
