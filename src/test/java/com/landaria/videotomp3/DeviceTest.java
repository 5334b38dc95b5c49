/*
 * Base class for the Robolectric tests. Before each test it resets storage and the media store. It
 * makes real media files with the host's ffmpeg and registers them so the app finds them. It also
 * gives helpers that move through activities, services, lists and touch the way the system would.
 * The app's main looper only advances when idle is called, so every helper that triggers app work
 * idles afterwards. waitFor keeps idling and sleeping while ffmpeg works outside the looper.
 */
package com.landaria.videotomp3;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.landaria.videotomp3.activity.MainActivity;
import com.landaria.videotomp3.activity.SplashScreen;
import com.landaria.videotomp3.service.CutService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.MediaStoreProvider;

/**
 * Does the device's part for a run under Robolectric: the media store, external storage at the
 * code's fixed /storage/emulated/0, storage permission, media files made with ffmpeg, building
 * what the app starts from the recorded intents, and idling the main looper while ffmpeg runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {
    /**
     * The path the app writes under. setUpDevice points the shadowed external storage here, and
     * the files really live on the host file system.
     */
    protected static final File ROOT = new File("/storage/emulated/0");
    protected static final File OUT_AUDIO = new File(ROOT, "VideoToAudio/Audio");
    protected static final File OUT_VIDEO = new File(ROOT, "VideoToAudio/Video");

    protected android.app.Application app;
    /**
     * Installed under the media authority for each test and shut down in tearDownDevice.
     */
    private MediaStoreProvider mediaStore;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        // These folders are on the host and outlast a test, so files from earlier tests are
        // removed first.
        deleteAll(new File(ROOT, "VideoToAudio"));
        deleteAll(new File(ROOT, "Media"));
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(ROOT.getPath()));
        // Registering the provider under the media authority makes the MediaStore content URIs
        // resolve to it.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Both storage permissions are granted by default, and withholdStoragePermission takes
        // them back for a single test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A run still going when a test ends is stopped; the FFmpeg instance outlives the test. */
    @After
    public void tearDownDevice() {
        FFmpeg.getInstance(app).killRunningProcesses();
        mediaStore.shutdown();
    }

    protected void withholdStoragePermission() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected static final File MEDIA = new File(ROOT, "Media");
    /**
     * Incremented on every insert so each row gets a distinct, rising DATE_ADDED. It is static, so
     * the values keep rising across all tests in one run.
     */
    private static long dateAdded = 1700000000L;

    /** Makes a video with sound at dir/title.mp4 and enters it in the media store. */
    protected File addVideo(File dir, String title, int seconds) {
        return addVideo(dir, title, ".mp4", seconds);
    }

    protected File addVideo(File dir, String title, String extension, int seconds) {
        File file = new File(dir, title + extension);
        // A 10 fps test pattern plus a 440 Hz tone. -t caps the length and -shortest stops at the
        // shorter stream, so the file lasts the requested seconds.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i",
                "sine=frequency=440:sample_rate=44100", "-t", String.valueOf(seconds), "-c:v", "libx264",
                "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", file.getPath());
        // The duration is stored in milliseconds, so 2 seconds becomes 2000.
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file, title, seconds * 1000L);
        return file;
    }

    /** Makes an MP3 tone at dir/title.mp3 and enters it in the media store. */
    protected File addAudio(File dir, String title, int seconds) {
        File file = new File(dir, title + ".mp3");
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", String.valueOf(seconds),
                "-b:a", "128k", file.getPath());
        addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file, title, seconds * 1000L);
        return file;
    }

    /** A media store row as the device's scanner would write it; the duration is known to MediaMetadataRetriever. */
    protected Uri addMedia(Uri table, File file, String title, long durationMs) {
        // The shadowed MediaMetadataRetriever reads no real file, so the duration has to be
        // registered by path before the app asks for it.
        knowDuration(file, durationMs);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.Media.ARTIST, "Tester");
        values.put(MediaStore.Audio.Media.ALBUM, "Tests");
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        // Post-increment: this row takes the current value and the next row takes one more.
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded++);
        return app.getContentResolver().insert(table, values);
    }

    protected static void knowDuration(File file, long durationMs) {
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
    }

    /** The media file's length in seconds, as ffprobe reads it. */
    protected static double probeSeconds(File file) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", file.getPath()).start();
            // csv=p=0 prints only the bare duration, for example 2.001000, which is read as the
            // first token.
            String out = new java.util.Scanner(process.getInputStream()).next();
            process.waitFor();
            return Double.parseDouble(out);
        } catch (Exception e) {
            // Any failure fails the test instead of returning a value, including empty output that
            // makes Scanner throw.
            throw new AssertionError(e);
        }
    }

    /** Runs Debian's ffmpeg to make test media. */
    protected static void ffmpeg(String... args) {
        // Four fixed arguments come first: overwrite existing outputs and print only errors.
        String[] command = new String[args.length + 4];
        command[0] = "ffmpeg";
        command[1] = "-y";
        command[2] = "-loglevel";
        command[3] = "error";
        System.arraycopy(args, 0, command, 4, args.length);
        try {
            // The last argument is taken as the output path, so its folder is created before
            // ffmpeg runs.
            new File(args[args.length - 1]).getParentFile().mkdirs();
            Process process = new ProcessBuilder(command).inheritIO().start();
            // A nonzero exit code fails the test.
            assertTrue("ffmpeg failed", process.waitFor() == 0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The launcher intent, as the system sends it, through the splash to the home screen. */
    protected MainActivity startApp() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        // The launcher entry must be SplashScreen, so a test always enters the app through it.
        assertTrue(launch.getComponent().getClassName().equals(SplashScreen.class.getName()));
        Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Runs what the splash posted, so the activity it starts is recorded before startNext
        // reads it.
        idle();
        return (MainActivity) startNext(splash);
    }

    /** Builds the activity that the given one asked the system to start. */
    protected Activity startNext(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        return startActivity(intent);
    }

    @SuppressWarnings("unchecked")
    protected Activity startActivity(Intent intent) {
        try {
            // The intent must name its component by class, or this lookup throws.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start and resume and makes it visible.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Builds CutService from the intent the app started it with and runs it until it stops itself. */
    protected void runCutService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("CutService was not started", intent);
        // Start id 1, as in CutServiceTest. The recorded intent carries the Data extra the app
        // itself built.
        ServiceController<CutService> service = Robolectric.buildService(CutService.class, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        idle();
    }

    /** Idles the main looper, where ffmpeg's callbacks arrive, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        // A 60-second limit. Each pass idles the looper and then sleeps 20 ms so ffmpeg's threads
        // can post their results.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle, so anything posted along with the condition's final change also runs.
        idle();
    }

    /** The screen on top: the fragment added last. */
    protected static Fragment top(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Fails with an exception when no fragment has been added.
        return fragments.get(fragments.size() - 1);
    }

    /** The row at the position in the list with the given id, laid out. */
    protected static View row(View screen, int listId, int position) {
        RecyclerView list = screen.findViewById(listId);
        // RecyclerView binds rows only after measure and layout, so it is laid out at 480 by 800
        // px. A row past that height has no holder and would throw below.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static int rowCount(View screen, int listId) {
        // Reads the adapter's count, so rows that were not laid out are counted too.
        return ((RecyclerView) screen.findViewById(listId)).getAdapter().getItemCount();
    }

    /** A drag across a view, from one x to another, at mid-height. */
    protected static void drag(View view, float fromX, float toX) {
        float y = view.getHeight() / 2f;
        // Event times run from 0 to 30 ms. The middle move gives the view a step between the down
        // position and the final one.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    protected static void idle() {
        // Runs every task that is already due on the main looper. Delayed tasks need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(View root, int id) {
        View view = root.findViewById(id);
        assertNotNull(view);
        assertTrue(view.performClick());
        idle();
    }

    private static void deleteAll(File file) {
        // listFiles returns null for plain files and missing paths, which ends the recursion. A
        // failed delete is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
