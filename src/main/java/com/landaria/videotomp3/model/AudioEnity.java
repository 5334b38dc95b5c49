/*
 * Carries the tags, paths, duration, MIME type and thumbnail of one audio item so it can travel
 * between Android components inside an Intent or Bundle. The Parcel constructor and writeToParcel
 * mirror each other field by field, and CREATOR rebuilds an instance through that constructor;
 * CutService, for one, reads it back with getParcelableExtra under the key "enity". A Parcel
 * carries no field names, so adding or reordering a field means changing both methods in the same
 * way.
 */
package com.landaria.videotomp3.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioEnity implements Parcelable {

    private String name;
    private String artist;
    private String album;
    private String genre;
    private String year;
    private String path;
    private int duration;
    private String mimeType;
    private String filePath;
    /**
     * Not set by the public constructor, so it stays null until setThumbnail is called or a Parcel
     * supplies it.
     */
    private String thumbnail;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Takes path before duration, while the Parcel order puts duration first; the two orders are
     * independent and only the Parcel pair must agree.
     */
    public AudioEnity(String name, String artist, String album, String genre, String year, String path, int duration, String mimeType, String filePath) {
        this.name = name;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
        this.duration = duration;
        this.path = path;
        this.mimeType = mimeType;
        this.filePath = filePath;
    }

    /**
     * Reads ten values with the single int, duration, in sixth place; if writeToParcel changes and
     * this does not, every later readString picks up the wrong data.
     */
    protected AudioEnity(Parcel parcel) {
        this.name = parcel.readString();
        this.artist = parcel.readString();
        this.album = parcel.readString();
        this.genre = parcel.readString();
        this.year = parcel.readString();
        this.duration = parcel.readInt();
        this.path = parcel.readString();
        this.mimeType = parcel.readString();
        this.filePath = parcel.readString();
        this.thumbnail = parcel.readString();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArtist() {
        return this.artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return this.album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getGenre() {
        return this.genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getYear() {
        return this.year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * The album-art URI that MediaUtils.getAudioList builds from album_id.
     */
    public String getThumbnail() {
        return this.thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    public int describeContents() {
        return 0;
    }

    // Written in the same order as the Parcel constructor reads
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.name);
        parcel.writeString(this.artist);
        parcel.writeString(this.album);
        parcel.writeString(this.genre);
        parcel.writeString(this.year);
        parcel.writeInt(this.duration);
        parcel.writeString(this.path);
        parcel.writeString(this.mimeType);
        parcel.writeString(this.filePath);
        parcel.writeString(this.thumbnail);
    }

    /**
     * Android looks up this field by name when unparceling, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator<AudioEnity> CREATOR = new Creator<AudioEnity>() {
        public AudioEnity createFromParcel(Parcel parcel) {
            return new AudioEnity(parcel);
        }

        // The returned array holds only nulls until Android fills it with unparceled items.
        public AudioEnity[] newArray(int size) {
            return new AudioEnity[size];
        }
    };
}
