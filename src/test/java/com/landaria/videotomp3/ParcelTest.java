/*
 * Round-trips each Parcelable model through a Parcel and checks that every field comes back,
 * including longs above the int range and a String array. roundTrip writes the value, rewinds the
 * parcel, reads it back through the model's CREATOR and asserts that the read stopped exactly
 * where the write ended. A field that is written but never read, or read twice, therefore fails
 * even when the getters agree.
 */
package com.landaria.videotomp3;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import com.landaria.videotomp3.model.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    @Test
    public void everyModelComesBackFieldForField() {
        AudioEnity a = new AudioEnity("n", "ar", "al", "g", "y", "/p", 61_000, "audio/mpeg", "/f");
        a.setThumbnail("th");
        a = roundTrip(a, AudioEnity.CREATOR);
        assertEquals(asList("n", "ar", "al", "g", "y", "/p", 61_000, "audio/mpeg", "/f", "th"),
                asList(a.getName(), a.getArtist(), a.getAlbum(), a.getGenre(), a.getYear(), a.getPath(),
                        a.getDuration(), a.getMimeType(), a.getFilePath(), a.getThumbnail()));

        // 5_000_000_000 and 7_000_000_000 exceed Integer.MAX_VALUE (2_147_483_647), so a size or
        // duration narrowed to int on the way would come back changed.
        AudioSave s = roundTrip(new AudioSave(2, "/s", "s", 5_000_000_000L, "17", 7_000_000_000L), AudioSave.CREATOR);
        assertEquals(asList(2, "/s", "s", 5_000_000_000L, "17", 7_000_000_000L), asList(s.getMediaType(),
                s.getFilePath(), s.getFileName(), s.getFileSize(), s.getCreatedDate(), s.getDurationMs()));

        VideoEnity v = roundTrip(new VideoEnity("42", "t", "al", "ar", "9000", "/v"), VideoEnity.CREATOR);
        assertEquals(asList("t", "al", "ar", "9000", "/v"),
                asList(v.getTitle(), v.getAlbum(), v.getArtist(), v.getDuration(), v.getPath()));
        Parcel p = Parcel.obtain(); // id has no getter: it is the first value written
        v.writeToParcel(p, 0);
        p.setDataPosition(0);
        assertEquals("42", p.readString());
        p.recycle();

        String[] args = {"-i", "/in.mp4", "-vn", "/out.mp3"};
        Data d = roundTrip(new Data(args, "t", "/out.mp3", 1, 180, "ar", "al"), Data.CREATOR);
        assertArrayEquals(args, d.getSources());
        assertEquals(asList("t", "/out.mp3", 1, 180, "ar", "al"), asList(d.getTitle(), d.getOutputPath(),
                d.getMode(), d.getDuration(), d.getArtist(), d.getAlbum()));
    }

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel p = Parcel.obtain();
        value.writeToParcel(p, 0);
        // After writing, the position sits at the end of the data, so reading must start from a
        // rewound position.
        p.setDataPosition(0);
        T copy = creator.createFromParcel(p);
        assertEquals(p.dataSize(), p.dataPosition()); // everything written is read back
        p.recycle();
        return copy;
    }
}
