/*
 * Tests the library screen, whose pager holds an audio tab and a video tab, using files placed in
 * the app's output folders. Each test opens the first row's options sheet and drives its actions,
 * checking both the files on disk and the media store rows. Failed renames are forced by deleting
 * the file first, and refused names must leave the file untouched. The private helpers find a
 * tab's fragment by type, lay out rows and replay a swipe that ItemTouchHelper accepts.
 */
package com.landaria.videotomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.landaria.videotomp3.activity.MainActivity;
import com.landaria.videotomp3.audio.AudioStudioFragment;
import com.landaria.videotomp3.audio.AudioStudioFragment2;
import com.tuanabc.videotoaudio.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The library's Audio and Video tabs and their options. */
public class LibraryTest extends DeviceTest {

    @Test
    public void audioTabOpensShowsDetailsRenamesAndDeletesOnSwipe() {
        File saved = addAudio(OUT_AUDIO, "Saved", 3);
        MainActivity home = startApp();
        // The first open is backed out of, so the second open shows a library fragment that has
        // already been displayed once.
        click(home.findViewById(R.id.lnMain), R.id.item_studio);
        home.onBackPressed();
        idle();
        click(home.findViewById(R.id.lnMain), R.id.item_studio);
        // The library opened a second time shows its pages again.
        assertEquals("Saved", title(home.findViewById(R.id.view_pager), 0));
        View tab = page(home, AudioStudioFragment.class);

        row(tab, R.id.rv_video, 0).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/*", open.getType());

        View sheet = more(tab);
        click(sheet, R.id.btn_detail);
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("Title: Saved", text(detail, R.id.tvTitle));
        assertEquals("Path: " + saved.getPath(), text(detail, R.id.tvFilePath));
        // Three seconds from the media store row is shown as 00:03.
        assertEquals("Duration: 00:03", text(detail, R.id.tvDuaration));
        // Only the size's format is checked, because the byte count depends on the encoder:
        // digits, a dot, two decimals and Kb.
        assertTrue(text(detail, R.id.tvSize).matches("Size: \\d+\\.\\d\\d Kb"));

        rename(more(tab), "Renamed");
        File renamed = new File(OUT_AUDIO, "Renamed.mp3");
        assertTrue(renamed.exists() && !saved.exists());
        assertEquals("Renamed", title(tab, 0));

        swipe(tab);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The swipe only asks for confirmation, and the row stays until the positive button is
        // pressed.
        assertEquals(1, rowCount(tab, R.id.rv_video));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(renamed.exists());
        assertEquals(0, rowCount(tab, R.id.rv_video));
        // Deleting must also remove the file's media store row, not just the file.
        assertEquals(0, rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, renamed));
    }

    @Test
    public void audioRenameRefusesEmptyTakenAndFailedNamesAndSetsRingtone() {
        addAudio(OUT_AUDIO, "Evening", 2);
        File saved = addAudio(OUT_AUDIO, "Morning song", 2);
        View tab = openLibrary(AudioStudioFragment.class);
        // A name of only spaces counts as empty and is refused.
        rename(more(tab), "  ");
        assertEquals(app.getString(R.string.input_name_record_again), ShadowToast.getTextOfLatestToast());
        // Evening is already taken by the other file, so the rename is refused and the file stays.
        rename(more(tab), "Evening");
        assertEquals(app.getString(R.string.same_name_file), ShadowToast.getTextOfLatestToast());
        assertTrue(saved.exists());
        // The first row is the later-added Morning song, as the checks on saved show.
        rename(more(tab), "song");
        File renamed = new File(OUT_AUDIO, "song.mp3");
        assertTrue(renamed.exists() && !saved.exists());

        // WRITE_SETTINGS is granted so the ringtone can be set, after which the row's is_ringtone
        // column is expected to be 1.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        click(more(tab), R.id.btn_set_ring_tone);
        assertEquals(app.getString(R.string.set_ring_tone_success), ShadowToast.getTextOfLatestToast());
        try (Cursor row = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"is_ringtone"}, "_data = ?", new String[]{renamed.getPath()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
        }

        // With the file gone, the move fails, and the row must stay under the old path.
        renamed.delete();
        rename(more(tab), "Noon");
        assertEquals(app.getString(R.string.rename_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, renamed));
    }

    @Test
    public void videoTabOpensDeletesOnConfirmShowsDetailsRenamesAndShares() {
        File saved = addVideo(OUT_VIDEO, "Clip", 2);
        View tab = openLibrary(AudioStudioFragment2.class);
        assertEquals("Clip", title(tab, 0));

        // A long press asks to delete, and the negative button keeps the file.
        assertTrue(row(tab, R.id.rv_video, 0).performLongClick());
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(saved.exists());

        click(more(tab), R.id.btn_open_file);
        assertEquals("video/*", shadowOf(app).getNextStartedActivity().getType());
        click(more(tab), R.id.btn_detail);
        assertEquals("Duration: 00:02", text(ShadowDialog.getLatestDialog(), R.id.tvDuaration));

        rename(more(tab), "Trip");
        File renamed = new File(OUT_VIDEO, "Trip.mp4");
        assertTrue(renamed.exists() && !saved.exists());
        assertEquals("Trip", title(tab, 0));

        click(more(tab), R.id.btn_share);
        // Sharing starts a chooser that wraps an ACTION_SEND intent.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());

        click(more(tab), R.id.btn_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(renamed.exists());
        assertEquals(0, rowCount(tab, R.id.rv_video));
        assertEquals(0, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, renamed));
    }

    @Test
    public void videoRenameRefusesTakenNamesAndFailedMoves() {
        // Clip is added last and is the first row, so naming it Trip collides with the other file.
        File other = addVideo(OUT_VIDEO, "Trip", 2);
        File saved = addVideo(OUT_VIDEO, "Clip", 2);
        View tab = openLibrary(AudioStudioFragment2.class);
        rename(more(tab), "Trip");
        assertEquals(app.getString(R.string.same_name_file), ShadowToast.getTextOfLatestToast());
        assertTrue(saved.exists() && other.exists());

        // With the file removed, the rename fails, and its row must stay in the store.
        saved.delete();
        rename(more(tab), "Walk");
        assertEquals(app.getString(R.string.rename_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, saved));
    }

    private View openLibrary(Class<? extends Fragment> page) {
        MainActivity home = startApp();
        click(home.findViewById(R.id.lnMain), R.id.item_studio);
        return page(home, page);
    }

    /** The library's page of the given type, its tab tapped. */
    private static View page(MainActivity home, Class<? extends Fragment> page) {
        // The library fragment is tagged with MainActivity's class name.
        Fragment library = home.getSupportFragmentManager().findFragmentByTag(MainActivity.class.getName());
        TabLayout tabs = library.getView().findViewById(R.id.tab_layout);
        // The audio tab is tab 0 and any other type is tab 1. Selecting the tab and idling makes
        // the pager create the page before the child fragments are searched.
        tabs.getTabAt(page == AudioStudioFragment.class ? 0 : 1).select();
        idle();
        for (Fragment fragment : library.getChildFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + page.getSimpleName());
    }

    private static String title(View tab, int position) {
        return ((TextView) row(tab, R.id.rv_video, position).findViewById(R.id.tv_title)).getText().toString();
    }

    /** The options sheet of the first row. */
    private static View more(View tab) {
        click(row(tab, R.id.rv_video, 0), R.id.btn_more);
        // The sheet is the latest dialog, and its decor view holds the option ids.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void rename(View sheet, String name) {
        click(sheet, R.id.btn_rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtRename)).setText(name);
        // btnYes confirms, and the outcome shows as a toast or as a changed file.
        click(dialog.getWindow().getDecorView(), R.id.btnYes);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private int rows(android.net.Uri table, File file) {
        // Counts the store rows whose _data column equals the file's path.
        try (Cursor cursor = app.getContentResolver().query(table, null, "_data = ?", new String[]{file.getPath()}, null)) {
            return cursor.getCount();
        }
    }

    /** A finger drawn across the first row to the right, as ItemTouchHelper reads it. */
    private static void swipe(View tab) {
        View list = tab.findViewById(R.id.rv_video);
        View row = row(tab, R.id.rv_video, 0);
        // The row's vertical center, taken in the list's own coordinates.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Starts 10 px in and moves right 45 px per step over ten steps, 10 ms apart, ending at
        // 460 inside the 480 px list. ItemTouchHelper reads this as a long rightward drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * 45, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 460, y, 0));
        // idleFor moves the clock on by a second, so the swipe's animation and delayed posts
        // finish and the confirm dialog is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
