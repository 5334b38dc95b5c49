/*
 * Checks the static helpers of MediaUtils under Robolectric: reading whole seconds from ffmpeg
 * progress lines, formatting durations and byte sizes, filtering model lists without regard to
 * case or accents, and reading audio and video rows from a media-store content provider. The
 * device-list tests first fill the provider through insert. The date argument of insert drives
 * date_added, album_id and _size together. Each test then checks the row order and the fields
 * copied into the models.
 */
package com.landaria.videotomp3;

import static com.landaria.videotomp3.utils.MediaUtils.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.landaria.videotomp3.model.AudioEnity;
import com.landaria.videotomp3.model.AudioSave;
import com.landaria.videotomp3.model.VideoEnity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {
    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    /**
     * Root folder whose Audio/ and Video/ subfolders the saved-list test treats as the app's own
     * output.
     */
    private static final String OUT = "/storage/emulated/0/VideoToAudio/";
    /**
     * Prefix of the expected thumbnail; the row's album_id is appended, so a row inserted with
     * date 2 expects ART + 20.
     */
    private static final String ART = "content://media/external/audio/albumart/";
    private android.app.Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers the provider under the authority media, which the MediaStore external content
        // URIs use, so the resolver calls in insert and in MediaUtils reach it.
        Robolectric.setupContentProvider(host.MediaStoreProvider.class, "media");
    }

    @Test
    public void progressLinesGiveElapsedSeconds() {
        // Whole seconds of the time= field are expected and the fraction is dropped: 00:01:02.01
        // gives 62, and 01:02:03.99 gives 1*3600 + 2*60 + 3 = 3723, not rounded up.
        assertEquals(62, parseProgressSeconds("size=      32kB time=00:01:02.01 bitrate= 132.0kbits/s speed= 123x", 100));
        assertEquals(3723, parseProgressSeconds("Lsize=N/A time=01:02:03.99 bitrate=N/A speed= 293x", 4000));
        // The same time without a speed= field is expected to give 0, and so is a zero time with
        // speed=N/A.
        assertEquals(0, parseProgressSeconds("size=  32kB time=00:01:02.01 bitrate= 132.0kbits/s", 100));
        assertEquals(0, parseProgressSeconds("size=       0kB time=00:00:00.00 bitrate=N/A speed=N/A", 100));
    }

    @Test
    public void formatsDurationAndSizes() {
        // Minutes and seconds are zero-padded and milliseconds truncated, so 999 ms shows 00:00;
        // an hour field appears only from one hour up and is not padded, so 3_723_000 ms becomes
        // 1:02:03.
        assertEquals("00:00", formatDuration(999));
        assertEquals("01:05", formatDuration(65_000));
        assertEquals("1:02:03", formatDuration(3_723_000));
        assertEquals("10:00:09", formatDuration(36_009_000));
        // 1_048_575 is one byte under 1024 * 1024, so it stays in Kb as 1023.999 and rounds to
        // 1024.00 Kb; 1_572_864 is 1.5 * 1_048_576.
        assertEquals("1024.00 Kb", formatByteSize(1_048_575));
        assertEquals("1.50 Mb", formatByteSize(1_572_864));
        assertEquals("1.00 Gb", formatByteSize(1L << 30));
        // 1 TiB lies past the Gb range and is expected to give an empty string.
        assertEquals("", formatByteSize(1L << 40));
        // The same 1024 base applies: 512_000 / 1024 = 500 Kb, and 1_024_000 / 1_048_576 is about
        // 0.977, shown as 0.98 Mb.
        assertEquals("500.00 Kb", formatSizeKbMb(512_000));
        assertEquals("1.12 Kb", formatSizeKbMb(1_152)); // 1.125 rounds half-even
        assertEquals("0.98 Mb", formatSizeKbMb(1_024_000));
    }

    @Test
    public void filtersIgnoreCaseAndAccents() {
        // Đ has no combining-mark decomposition in Unicode, so for DA LAT to match, Đ must fold to
        // D on top of the accents being dropped.
        List<AudioEnity> audio = asList(new AudioEnity("Đà Lạt", "", "", null, null, "/p", 1, null, null),
                new AudioEnity("Hà Nội", "", "", null, null, "/q", 1, null, null));
        assertEquals(audio.subList(0, 1), filterAudio(audio, "DA LAT"));
        assertEquals(audio.subList(1, 2), filterAudio(audio, "nội"));
        List<VideoEnity> video = asList(new VideoEnity("1", "Café Sữa", "", "", "1", "/v"),
                new VideoEnity("2", "Trà", "", "", "1", "/w"));
        // The query is a substring of the folded title cafe sua, so a partial last word still
        // matches.
        assertEquals(video.subList(0, 1), filterVideo(video, "cafe su"));
        List<AudioSave> saved = asList(new AudioSave(1, "/s", "Đường", 1, "0", 1), new AudioSave(1, "/t", "Biển", 1, "0", 1));
        assertEquals(saved.subList(1, 2), filterSavedAudio(saved, "BIEN"));
        // An empty query is expected to give back the whole list, in order.
        assertEquals(saved, filterSavedAudio(saved, ""));
    }

    @Test
    public void deviceListsNewestFirstWithDuration() {
        // Both tables get the same four rows; N has a null duration and Z a zero one, and neither
        // is expected in the lists.
        for (Uri t : asList(AUDIO, VIDEO)) {
            insert(t, "/m/", "A", 1000L, 1);
            insert(t, "/m/", "B", 2000L, 2);
            insert(t, "/m/", "N", null, 3);
            insert(t, "/m/", "Z", 0L, 4);
        }
        List<Object> got = new ArrayList<>();
        for (AudioEnity a : getAudioList(app)) {
            got.add(asList(a.getName(), a.getArtist(), a.getAlbum(), a.getPath(), a.getDuration(), a.getThumbnail()));
        }
        // B has the later date_added (2) and comes first; its thumbnail is ART plus album_id 20,
        // and its duration is the inserted 2000.
        assertEquals(asList(asList("B", "B-ar", "B-al", "/m/B", 2000, ART + 20),
                asList("A", "A-ar", "A-al", "/m/A", 1000, ART + 10)), got);
        assertEquals(asList(video("/m/", "B", "2000"), video("/m/", "A", "1000")), videos(getVideoList(app)));
    }

    @Test
    public void savedListsKeepOnlyTheAppFolders() {
        for (Uri t : asList(AUDIO, VIDEO)) {
            // own is the folder that matches the table; C goes into the other app folder and D
            // outside the app, and neither is expected in the results.
            String own = OUT + (t == AUDIO ? "Audio/" : "Video/");
            insert(t, own, "A", 5000L, 1);
            insert(t, own, "B", 6000L, 2);
            insert(t, own, "N", null, 3);
            insert(t, own, "Z", 0L, 4);
            insert(t, OUT + (t == AUDIO ? "Video/" : "Audio/"), "C", 7000L, 5);
            insert(t, "/sdcard/Music/", "D", 8000L, 6);
        }
        List<Object> got = new ArrayList<>();
        for (AudioSave s : getSavedAudioList(app)) {
            got.add(asList(s.getFileName(), s.getFilePath(), s.getDurationMs(), s.getFileSize()));
        }
        // Saved audio carries _size (date * 100, so 200 and 100) and the duration as a long,
        // newest first.
        assertEquals(asList(asList("B", OUT + "Audio/B", 6000L, 200L), asList("A", OUT + "Audio/A", 5000L, 100L)), got);
        assertEquals(asList(video(OUT + "Video/", "B", "6000"), video(OUT + "Video/", "A", "5000")),
                videos(getSavedVideoList(app)));
    }

    /**
     * date sets date_added, album_id (date * 10) and _size (date * 100), and the expected
     * thumbnails and sizes follow from these; a null duration is stored as a null value.
     */
    private void insert(Uri table, String dir, String title, Long duration, int date) {
        ContentValues v = new ContentValues();
        v.put("_data", dir + title);
        v.put("title", title);
        v.put("artist", title + "-ar");
        v.put("album", title + "-al");
        v.put("album_id", date * 10);
        v.put("duration", duration);
        v.put("_size", date * 100);
        v.put("date_added", date);
        app.getContentResolver().insert(table, v);
    }

    /**
     * Builds the expected fields in the order videos extracts them; the duration is compared as
     * text.
     */
    private static List<String> video(String dir, String title, String duration) {
        return asList(title, title + "-ar", title + "-al", duration, dir + title);
    }

    private static List<Object> videos(List<VideoEnity> list) {
        List<Object> got = new ArrayList<>();
        for (VideoEnity v : list) {
            got.add(asList(v.getTitle(), v.getArtist(), v.getAlbum(), v.getDuration(), v.getPath()));
        }
        return got;
    }
}
