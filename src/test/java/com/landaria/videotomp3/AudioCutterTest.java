/*
 * Drives the audio cutter from start to finish. The test adds a four-second tone, opens the audio
 * list from the home screen, taps the row and builds the editor from the edit intent that was
 * recorded. It then drags both handles of the RangeSeekBar inward and saves. Finally it checks the
 * result code, the length of the cut file and that the list was reloaded. find walks the editor's
 * view tree to reach controls that are looked up here by type rather than by id.
 */
package com.landaria.videotomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.landaria.videotomp3.activity.MainActivity;
import com.landaria.videotomp3.custom.RangeSeekBar;
import com.tuanabc.videotoaudio.R;

import org.junit.Test;

import java.io.File;

/** A tap on an audio row opens the editor on that file; its saved cut reloads the list. */
public class AudioCutterTest extends DeviceTest {

    @Test
    public void tapOpensTheEditorWhoseSaveCutsTheSpan() {
        File song = addAudio(MEDIA, "Song", 4);
        MainActivity home = startApp();
        click(home.findViewById(R.id.lnMain), R.id.item_audio);
        View list = top(home).getView();
        assertEquals("Song", ((TextView) row(list, R.id.recycle_view, 0).findViewById(R.id.tv_title)).getText());
        row(list, R.id.recycle_view, 0).performClick();

        Intent edit = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(song.getPath(), edit.getStringExtra("file_name"));
        Activity editor = startActivity(edit);
        RangeSeekBar span = find(editor.getWindow().getDecorView(), RangeSeekBar.class);
        // The track width leaves out the padding, so a quarter of it maps to a quarter of the 4000
        // ms span: 1000 ms for the left handle and 3000 ms for the right.
        float width = span.getWidth() - span.getPaddingLeft() - span.getPaddingRight();
        drag(span, span.getPaddingLeft(), span.getPaddingLeft() + width / 4);
        // The right handle starts at the track's right end, the full width minus the right
        // padding, and is pulled in to three quarters of the track.
        drag(span, span.getWidth() - span.getPaddingRight(), span.getPaddingLeft() + width * 3 / 4);
        assertEquals(1000, span.getSelectedMinValue(), 20);
        assertEquals(3000, span.getSelectedMaxValue(), 20);
        // This file is added before saving, so the two-row count at the end shows that the list
        // was queried again after the save.
        addAudio(MEDIA, "Other", 2);
        find(editor.getWindow().getDecorView(), Button.class).performClick();
        waitFor(editor::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Cutting from 1000 ms to 3000 ms should leave about 2 seconds as ffprobe reads the file,
        // and the 0.2 s tolerance allows for the encoder's rounding.
        assertEquals(2.0, probeSeconds(new File(OUT_AUDIO, "Song_cut.mp3")), 0.2);
        assertEquals(2, rowCount(list, R.id.recycle_view));
    }

    /**
     * Depth-first search in child order that returns the first view of the type, or null when
     * there is none. The first Button under the editor's decor view is the control the test
     * presses to save.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
