/*
 * Runs one FFmpeg command inside a foreground service and reports its progress. onCreate gets the
 * FFmpeg instance and loads its binary; onStartCommand copies the Data extra into fields, starts
 * the command asynchronously and posts the foreground notification. The execute callbacks update
 * that notification, push the percentage to MainActivity.progressHandler and call stopSelf when
 * done. onDestroy then uses the failed flag and MainActivity.cancelRequested to either register
 * the output in MediaStore or delete it. All callbacks read the fields set in onStartCommand, so
 * those must not change while a command runs.
 */
package com.landaria.videotomp3.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.landaria.videotomp3.activity.MainActivity;
import com.landaria.videotomp3.audio.ConvertFragment;
import com.landaria.videotomp3.model.AudioEnity;
import com.landaria.videotomp3.model.Data;
import com.landaria.videotomp3.model.VideoEnity;
import com.landaria.videotomp3.utils.MediaUtils;
import com.landaria.videotomp3.utils.PrefsUtils;
import com.tuanabc.videotoaudio.R;

import java.io.File;
import java.math.BigDecimal;

public class CutService extends Service {

    private static final String LOG_TAG = "AudioConvert";

    /**
     * Compared with Data.getMode(); only MODE_AUDIO is tested, so any other mode takes the video
     * branch.
     */
    private static final int MODE_AUDIO = 1;
    private static final int MODE_VIDEO = 2;

    private Data data;

    private FFmpeg ffmpeg;

    private String outputPath = null;
    private String title = null;
    private int mode;



    /**
     * Percentage sent to MainActivity.progressHandler; it keeps its last value when an update is
     * skipped.
     */
    private int progress = 0; // progress bar status
    /**
     * Multiplied by 1000 before formatDuration, the same as the parsed current position, so both
     * are shown in one unit.
     */
    private int duration;

    @Override
    public void onCreate() {
        super.onCreate();
        ffmpeg = FFmpeg.getInstance(getApplicationContext());
        // Bound to the thread running onCreate; onDestroy clears its pending callbacks on cancel.
        handler = new Handler();

        treeUri = PrefsUtils.getInstance().getWithDefault("treeUri", String.class, null);
        // Loads the binary before any command can be executed.
        initFfmpeg();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound, so no binder is returned.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start Intent without "DATA" leaves data null and the next line throws
        // NullPointerException.
        Data data = intent.getParcelableExtra("DATA");
        sources = data.getSources();


        outputPath = data.getOutputPath();
        mode = data.getMode();
        title = data.getTitle();
        artist = data.getArtist();
        album = data.getAlbum();
        duration = data.getDuration();
        // Both entity types arrive under the same key, so mode alone decides which class it is
        // read as.
        if (mode == MODE_AUDIO) {
            audioEntity = intent.getParcelableExtra("enity");
        } else {
            videoEntity = intent.getParcelableExtra("enity");
        }
        // execute returns at once; progress and completion arrive later through the handler
        // callbacks.
        runConversion(sources);
        // Creates notificationBuilder and notificationManager, which updateProgress uses, so they
        // must exist before the first progress callback is handled.
        showForegroundNotification();
        Toast.makeText(getApplicationContext(), getString(R.string.start_convert), Toast.LENGTH_SHORT).show();
        // If the system kills the service, it is not restarted with a null Intent.
        return START_NOT_STICKY;
    }


    private String artist;
    private String album;
    private AudioEnity audioEntity = null;
    private VideoEnity videoEntity = null;
    private String[] sources;
    private boolean converting = false;
    /**
     * Set by onFailure and read in onFinish and onDestroy; once true it stays true for the life of
     * this instance.
     */
    private boolean failed = false;
    private Notification notification;
    /**
     * Shared by startForeground and notify, so each update replaces the foreground notification
     * instead of adding one.
     */
    private static final int NOTIFICATION_ID = 12;
    private Handler handler;
    private String treeUri;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private ProgressDialog progressDialog;

    private void showForegroundNotification() {
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_UPDATE_CURRENT with request code 0 makes repeated starts reuse and refresh one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext());

        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle(getString(R.string.convert));
        notificationBuilder.setContentText(getString(R.string.convert_is_running));
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        // Promotes the service so it keeps running while the command works.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }


    /**
     * status true is the final call from onFinish; false handles one FFmpeg progress line. Both do
     * nothing until the output file exists.
     */
    public void updateProgress(boolean status, String progress) {
        if (status) {
            File f = new File(outputPath);
            if (f.exists()) {
                int currentSecond = (int) MediaUtils.parseProgressSeconds(progress, duration);
                this.progress = currentSecond / duration;
                // Shows the full duration on both sides and a fixed 100% instead of a parsed
                // position.
                notificationBuilder.setContentText(MediaUtils.formatDuration(duration * 1000) + " / " + MediaUtils.formatDuration(duration * 1000) + " (" + 100 + "%) "
                        + MediaUtils.formatSizeKbMb(MediaUtils.getFolderSize(new File(outputPath))));
                notification = notificationBuilder.build();
                notificationManager.notify(NOTIFICATION_ID, notification);
            }

        } else {
            File f = new File(outputPath);
            if (f.exists()) {
                int currentSecond = (int) MediaUtils.parseProgressSeconds(progress, duration);

                // Multiplying before dividing keeps precision: at 45 of 180, 100 * 45 / 180 = 25,
                // whereas 45 / 180 would truncate to 0.
                this.progress = 100 * currentSecond / duration;
                notificationBuilder.setContentText(MediaUtils.formatDuration(currentSecond * 1000)
                        + " / " + MediaUtils.formatDuration(duration * 1000) + " ("
                        + this.progress + "%) "
                        + MediaUtils.formatSizeKbMb(MediaUtils.getFolderSize(new File(outputPath))));
                notification = notificationBuilder.build();
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

    }

    /**
     * A failed load or an unsupported device shows the message.
     */
    private void initFfmpeg() {
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    showUnsupportedDialog();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedDialog();
        }


        // Loads the binary again with a handler that overrides nothing, so this result is not
        // reported; an unsupported device only prints the stack trace.
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

            });
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
        }
    }

    // A service has no window to show a dialog in, so the message goes out as a toast.
    private void showUnsupportedDialog() {
        Toast.makeText(getApplicationContext(), getString(R.string.convert_fail) + ": "
                + getString(R.string.devide_not_support), Toast.LENGTH_LONG).show();
    }

    private void runConversion(String[] query) {
        try {
            // If another command is already running, the exception is swallowed and none of these
            // callbacks run, so this start neither sets failed nor stops the service.
            ffmpeg.execute(query, new ExecuteBinaryResponseHandler() {

                @Override
                public void onStart() { }

                @Override
                public void onFailure(String s) {
                    failed = true;
                    Log.e("ccc", "FAILED with output: " + s);
                }

                @Override
                public void onSuccess(String s) {
                    // Asks the media scanner to index the new file so other apps can see it.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + outputPath)));
                    Log.e("ccc", "Success " + s);
                }

                @Override
                public void onFinish() {
                    Log.e("ccc", "Success finish ");
                    if (!failed) {
                        updateProgress(true, "");
                        stopSelf();
                    } else {
                        // Lets receivers of the "FAIL" action react to the failed conversion.
                        sendBroadcast(new Intent("FAIL"));
                        Toast.makeText(getApplicationContext(), getString(R.string.cannot_convert_this_file), Toast.LENGTH_SHORT).show();
                        stopSelf();
                    }
                    // Kills any FFmpeg process that is still running once the command has
                    // finished.
                    if (ffmpeg.isFFmpegCommandRunning()) ffmpeg.killRunningProcesses();
                }

                @Override
                public void onProgress(String s) {
                    Log.e("ccc", " " + s);
                    updateProgress(false, s);
                    if (MainActivity.progressHandler != null) {
                        // Sends the percentage as the obj of a what=1 Message; no listener means
                        // progressHandler is null and nothing is sent.
                        MainActivity.progressHandler.sendMessage(MainActivity.progressHandler.obtainMessage(1, progress));
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException ignored) {
        }
    }


    private String getFileSizeText() {
        // Turns the byte count into kilobytes; Uri.parse followed by String.valueOf gives back the
        // same path string.
        double size = MediaUtils.getFolderSize(new File(String.valueOf(Uri.parse(outputPath)))) / 1024.0;
        double k = 1000;
        BigDecimal b;
        // The unit switches at 1000 Kb but divides by 1024, so 1000 Kb shows as 0.98 Mb, while
        // 512000 bytes shows as 500.00 Kb.
        if (size >= k) {
            b = new BigDecimal(size / 1024.0);
            b = b.setScale(2, BigDecimal.ROUND_HALF_EVEN);
            return b + " Mb";
        } else {
            b = new BigDecimal(size);
            b = b.setScale(2, BigDecimal.ROUND_HALF_EVEN);
            return b + " Kb";
        }
    }

    /**
     * Returns true whenever the output file exists, whether the update or insert changed anything;
     * false only when the file is missing.
     */
    private boolean addToMediaStore(Context context) {
        File file = new File(outputPath);
        boolean isSuccess = false;
        if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.MediaColumns.TITLE, title);
            // A fixed artist text is written, not the artist field taken from Data.
            values.put(MediaStore.Audio.AudioColumns.ARTIST, "<Unknow>");
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
            values.put(MediaStore.MediaColumns.DATA, outputPath);
            values.put(MediaStore.MediaColumns.SIZE, new File(outputPath).length());
            // DATE_ADDED is in seconds, hence the division of the millisecond clock by 1000.
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            // Duration comes from ConvertFragment.clipLength, a static value of another class, not
            // from this service's duration.
            values.put(MediaStore.Audio.AudioColumns.DURATION, ConvertFragment.clipLength * 1000);
            Log.e("ccc", "duration " + MediaUtils.getUriDuration(outputPath, getApplicationContext()) + " file " + outputPath+"_______"+ConvertFragment.clipLength * 1000);
            ContentResolver contentResolver = context.getContentResolver();
            // Looks for an existing row with the same path so a second conversion to that path
            // updates it rather than adding a duplicate.
            Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{
                    outputPath
            }, null);
            if (cursor != null && cursor.getCount() > 0) {
                int updatedRows = contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "_data = ?", new String[]{
                        outputPath
                });
                Log.e("ccc", "xxxx " + updatedRows);
                getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + outputPath)));
                cursor.close();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                Uri uri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                Log.e("ccc", "xxxx " + uri);
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            }
            isSuccess = true;
        }
        return isSuccess;
    }

    @Override
    public void onDestroy() {
        if (!failed) {
            // A nonzero MainActivity.cancelRequested means the user cancelled, so the output is
            // discarded instead of registered.
            if (MainActivity.cancelRequested == 0) {
                addToMediaStore(getApplicationContext());
                Toast.makeText(getApplicationContext(), getString(R.string.complete_convert), Toast.LENGTH_SHORT).show();
                sendBroadcast(new Intent("update_data"));
                sendBroadcast(new Intent("SHOW_ADS"));
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + outputPath)));
            } else {
                // Reset so the next conversion is not treated as cancelled.
                MainActivity.cancelRequested = 0;
                handler.removeCallbacksAndMessages(null);
                // stopSelf does not end the FFmpeg process, so it is killed before its partial
                // output is deleted.
                ffmpeg.killRunningProcesses();
                File outputFile = new File(outputPath);
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                sendBroadcast(new Intent("update_data"));
                Toast.makeText(this, getString(R.string.cancel_convert), Toast.LENGTH_SHORT).show();
            }

        } else {
            // Removes the partial output of a failed command; "update_data" still goes out so
            // lists refresh.
            File outputFile = new File(outputPath);
            if (outputFile.exists()) {
                outputFile.delete();
            }
            sendBroadcast(new Intent("update_data"));
        }
        super.onDestroy();
    }

}
