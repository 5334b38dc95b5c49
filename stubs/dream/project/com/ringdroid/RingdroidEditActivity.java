// Stand-in for the audio editor library's edit screen: pick a span of the audio with a range bar
// and save it as a new file through the FFmpeg stand-in.
package dream.project.com.ringdroid;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.landaria.videotomp3.custom.RangeSeekBar;
import com.landaria.videotomp3.utils.MediaUtils;
import com.landaria.videotomp3.utils.StoragePaths;
import com.tuanabc.videotoaudio.R;

import java.io.File;

public class RingdroidEditActivity extends AppCompatActivity {

    private String fileName;
    private String title;
    private int lengthMs;

    private RangeSeekBar rangeSeekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        fileName = intent.getStringExtra("file_name");
        title = intent.getStringExtra("title");
        lengthMs = readDuration(fileName);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView titleView = new TextView(this);
        titleView.setText(title + " (" + MediaUtils.formatDuration(lengthMs) + ")");
        layout.addView(titleView);

        // the whole file is selected at first
        rangeSeekBar = new RangeSeekBar(this);
        rangeSeekBar.setRangeValues(0, lengthMs);
        rangeSeekBar.setSelectedMinValue(0);
        rangeSeekBar.setSelectedMaxValue(lengthMs);
        layout.addView(rangeSeekBar);

        Button saveButton = new Button(this);
        saveButton.setText("Save");
        saveButton.setOnClickListener(v -> save());
        layout.addView(saveButton);

        setContentView(layout);
    }

    // Length in ms from the file's metadata; 0 when it cannot be read.
    private static int readDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value != null ? Integer.parseInt(value.trim()) : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void save() {
        int startMs = rangeSeekBar.getSelectedMinValue();
        int endMs = rangeSeekBar.getSelectedMaxValue();
        if (endMs - startMs < 1000) {
            Toast.makeText(this, R.string.time_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        File folder = new File(StoragePaths.audioFolderPath);
        folder.mkdirs();
        String out = StoragePaths.audioFolderPath + "/" + title + "_cut" + extensionOf(fileName);
        // ffmpeg would stop at its overwrite question, so an earlier cut is removed first
        File outFile = new File(out);
        if (outFile.exists() && !outFile.getAbsolutePath().equals(new File(fileName).getAbsolutePath())) {
            outFile.delete();
        }

        String[] args = {
                "-i", fileName,
                "-ss", String.valueOf(startMs / 1000.0),
                "-t", String.valueOf((endMs - startMs) / 1000.0),
                "-acodec", "copy",
                out
        };
        try {
            FFmpeg.getInstance(getApplicationContext()).execute(args, new ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(String output) {
                    Toast.makeText(RingdroidEditActivity.this, R.string.complete_convert, Toast.LENGTH_SHORT).show();
                    sendBroadcast(new Intent("update_data"));
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onFailure(String output) {
                    Toast.makeText(RingdroidEditActivity.this, R.string.cannot_convert_this_file, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Toast.makeText(this, R.string.task_is_running, Toast.LENGTH_SHORT).show();
        }
    }

    // The file name's extension with its dot, or "" when it has none.
    private static String extensionOf(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }
}
