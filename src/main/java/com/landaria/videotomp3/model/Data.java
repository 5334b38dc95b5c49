/*
 * Describes one conversion job and carries it to CutService as the "DATA" extra of the start
 * Intent. CutService hands sources straight to FFmpeg as the command arguments, writes to
 * outputPath, picks the entity type by mode and uses duration to turn progress into a percentage.
 * The Parcel constructor and writeToParcel keep the same order, so the job comes out of the Intent
 * as it went in.
 */
package com.landaria.videotomp3.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Data implements Parcelable {
    /**
     * CutService treats 1 as audio; any other value makes it read the extra entity as a
     * VideoEnity. The fields are package-private, so classes in this package can set them without
     * the setters.
     */
    int mode;
    /**
     * CutService divides by this value for its percentage, so 0 makes that integer division throw
     * ArithmeticException once progress is reported.
     */
    int duration;
    /**
     * Stored and returned by reference: changing the array after construction changes the command
     * CutService runs.
     */
    String[] sources;
    /**
     * Also the file CutService registers in MediaStore on success and deletes on failure or
     * cancel.
     */
    String outputPath;
    String artist;
    String title;
    String album;

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public Data(String[] sources, String title, String outputPath, int mode, int duration, String artist, String album) {
        this.sources = sources;
        this.title = title;
        this.outputPath = outputPath;
        this.mode = mode;
        this.duration = duration;
        this.album = album;
        this.artist = artist;
    }

    /**
     * Reads in the same order as writeToParcel and the public constructor: sources, title,
     * outputPath, mode, duration, artist, album. A null sources array comes back null.
     */
    protected Data(Parcel parcel) {
        this.sources = parcel.createStringArray();
        this.title = parcel.readString();
        this.outputPath = parcel.readString();
        this.mode = parcel.readInt();
        this.duration = parcel.readInt();
        this.artist = parcel.readString();
        this.album = parcel.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeStringArray(this.sources);
        parcel.writeString(this.title);
        parcel.writeString(this.outputPath);
        parcel.writeInt(this.mode);
        parcel.writeInt(this.duration);
        parcel.writeString(this.artist);
        parcel.writeString(this.album);
    }

    public static final Creator<Data> CREATOR = new Creator<Data>() {
        public Data createFromParcel(Parcel parcel) {
            return new Data(parcel);
        }

        public Data[] newArray(int size) {
            return new Data[size];
        }
    };

    public String[] getSources() {
        return this.sources;
    }

    public void setSources(String[] sources) {
        this.sources = sources;
    }
}
