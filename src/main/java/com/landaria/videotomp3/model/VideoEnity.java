/*
 * Carries one video's media-store fields between components as a Parcelable. The Parcel
 * constructor reads the strings in the order writeToParcel writes them, which is what lets CREATOR
 * rebuild the same values on the other side. Every field is a String, so a numeric value such as
 * the duration must be parsed by whoever reads it.
 */
package com.landaria.videotomp3.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable record of a video from the media store. duration is in milliseconds, held as a
 * String. Every field travels through the Parcel, in constructor order.
 */
public class VideoEnity implements Parcelable {

    /**
     * id travels through the Parcel but has no getter.
     */
    private String id;
    private String title;
    private String album;
    private String artist;
    private String duration;
    private String path;

    public VideoEnity(String id, String title, String album, String artist, String duration, String path) {
        this.id = id;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.duration = duration;
        this.path = path;
    }

    /**
     * Reads must follow the write order exactly; since every field is a String, swapping two lines
     * would put values into the wrong fields without any error.
     */
    protected VideoEnity(Parcel parcel) {
        this.id = parcel.readString();
        this.title = parcel.readString();
        this.album = parcel.readString();
        this.artist = parcel.readString();
        this.duration = parcel.readString();
        this.path = parcel.readString();
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public int describeContents() {
        // 0 means the Parcel carries no file descriptors.
        return 0;
    }

    /**
     * Parcel.writeString accepts null, and readString returns it as null on the other side.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.id);
        parcel.writeString(this.title);
        parcel.writeString(this.album);
        parcel.writeString(this.artist);
        parcel.writeString(this.duration);
        parcel.writeString(this.path);
    }

    /**
     * CutService reads one of these from the "enity" extra when the job's mode is 2.
     */
    public static final Creator<VideoEnity> CREATOR = new Creator<VideoEnity>() {
        public VideoEnity createFromParcel(Parcel parcel) {
            return new VideoEnity(parcel);
        }

        public VideoEnity[] newArray(int size) {
            return new VideoEnity[size];
        }
    };
}
