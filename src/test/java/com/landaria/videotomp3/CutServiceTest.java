/*
 * Starts CutService directly with a Data extra built here, not through the app's screens, and
 * checks its failure, cancel and unsupported-device ends. start and runCutService share the out
 * file. Each test expects that file to be gone at the end, along with any media store row. The
 * cancel test needs the progress dialog that the dialog_decode broadcast opens before the service
 * runs, so that the dialog's cancel button can reach the job.
 */
package com.landaria.videotomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.landaria.videotomp3.activity.MainActivity;
import com.landaria.videotomp3.model.Data;
import com.landaria.videotomp3.service.CutService;
import com.tuanabc.videotoaudio.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** CutService's failure and cancel ends; its success end is in VideoToMp3Test. */
public class CutServiceTest extends DeviceTest {
    /**
     * One output path serves every test. DeviceTest deletes the VideoToAudio tree before each
     * test, so the file always starts absent.
     */
    private final File out = new File(OUT_AUDIO, "job.mp3");

    @Test
    public void aFailedRunLeavesNoFileAndNoRow() {
        OUT_AUDIO.mkdirs();
        // The input file is never created, so ffmpeg fails. The 3 is passed as the seconds
        // argument of Data.
        runCutService(new String[]{"-i", new File(MEDIA, "missing.mp4").getPath(), out.getPath()}, 3);
        assertEquals(app.getString(R.string.cannot_convert_this_file), ShadowToast.getTextOfLatestToast());
        assertFalse(out.exists());
        assertEquals(0, audioRows());
    }

    @Test
    public void cancelFromTheProgressDialogKillsTheRunAndDeletesThePartialFile() {
        MainActivity home = startApp();
        OUT_AUDIO.mkdirs();
        app.sendBroadcast(new Intent("dialog_decode"));
        idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // -re reads the 30-second sine at real-time speed, so the run is still going when the
        // dialog's cancel button is pressed.
        String[] slow = {"-re", "-f", "lavfi", "-i", "sine=frequency=440:duration=30", out.getPath()};
        ServiceController<CutService> service = start(slow, 30);
        // Waits until the run has visibly started, either by reporting progress or by writing
        // bytes, so that cancel reaches a live process.
        waitFor(() -> progress.getProgress() > 0 || out.length() > 0);

        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel is expected to ask for CutService to stop. Robolectric only records that request,
        // so the service is destroyed by hand next.
        assertEquals(CutService.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        idle();
        assertFalse(FFmpeg.getInstance(app).isFFmpegCommandRunning());
        assertEquals(app.getString(R.string.cancel_convert), ShadowToast.getTextOfLatestToast());
        assertFalse(out.exists());
        assertEquals(0, audioRows());
        // The cancel flag kept on MainActivity is expected to be back at 0 once the cancel has
        // been handled.
        assertEquals(0, MainActivity.cancelRequested);
    }

    @Test
    public void aDeviceWithoutFfmpegIsToldSo() {
        // Setting FFmpeg's static supported field to false makes CutService's create see an
        // unsupported device. The finally block resets it to null so later tests in the same JVM
        // do not inherit it.
        ReflectionHelpers.setStaticField(FFmpeg.class, "supported", false);
        try {
            Robolectric.buildService(CutService.class).create();
            idle();
            assertEquals(app.getString(R.string.convert_fail) + ": " + app.getString(R.string.devide_not_support),
                    ShadowToast.getTextOfLatestToast());
        } finally {
            ReflectionHelpers.setStaticField(FFmpeg.class, "supported", null);
        }
    }

    /**
     * Puts the args in Data as the ffmpeg command and out as the output path, then creates the
     * service and starts it with start id 1.
     */
    private ServiceController<CutService> start(String[] args, int seconds) {
        Intent intent = new Intent(app, CutService.class)
                .putExtra("DATA", new Data(args, "job", out.getPath(), 2, seconds, null, null));
        return Robolectric.buildService(CutService.class, intent).create().startCommand(0, 1);
    }

    private void runCutService(String[] args, int seconds) {
        ServiceController<CutService> service = start(args, seconds);
        // The run counts as over when the service calls stopSelf. destroy then runs its cleanup,
        // and idle delivers the toast it posts.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        idle();
    }

    /**
     * Counts every row in the audio table, which is valid because each test starts with a fresh
     * media store provider.
     */
    private int audioRows() {
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
