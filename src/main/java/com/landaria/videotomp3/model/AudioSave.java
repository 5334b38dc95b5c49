/*
 * Describes one saved media file by type, path, name, size, creation date and duration, and passes
 * it between components as a Parcelable. The Parcel constructor reads exactly what writeToParcel
 * writes, in the order mediaType, filePath, fileName, fileSize, createdDate, durationMs. That is
 * also the argument order of the six-value constructor, so the three stay easy to compare. The
 * date is kept as a String and never parsed here.
 */
package com.landaria.videotomp3.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioSave implements Parcelable {

    private String filePath;
    private String fileName;
    private int mediaType;
    private long fileSize;
    private long durationMs;
    private String createdDate;

    public AudioSave() {
    }

    /**
     * Every argument is ignored, so the result is the same as new AudioSave(): null strings and
     * zero numbers.
     */
    public AudioSave(String title, String path, String size, String headerTitle, String date, String headerArtist) {
    }

    /**
     * Arguments map one to one onto fields with no checks; a null name or path is stored as it is.
     */
    public AudioSave(int mediaType, String filePath, String fileName, long nfileSize, String createDate, long ndurationMs) {
        this.mediaType = mediaType;
        this.filePath = filePath;
        this.fileName = fileName;
        this.fileSize = nfileSize;
        this.createdDate = createDate;
        this.durationMs = ndurationMs;
    }

    /**
     * One int and two longs sit among the strings, so any mismatch with writeToParcel shifts every
     * later read.
     */
    protected AudioSave(Parcel in) {
        mediaType = in.readInt();
        filePath = in.readString();
        fileName = in.readString();
        fileSize = in.readLong();
        createdDate = in.readString();
        durationMs = in.readLong();
    }

    public static final Creator<AudioSave> CREATOR = new Creator<AudioSave>() {
        @Override
        public AudioSave createFromParcel(Parcel in) {
            return new AudioSave(in);
        }

        @Override
        public AudioSave[] newArray(int size) {
            return new AudioSave[size];
        }
    };

    // Get
    public int getMediaType() {
        return mediaType;
    }

    // Set
    public void setMediaType(int nmediaType) {
        mediaType = nmediaType;
    }

    // Get
    public String getFilePath() {
        return filePath;
    }

    //Set
    public void setFilePath(String nfilePath) {
        filePath = nfilePath;
    }

    // Get
    public String getFileName() {
        return fileName;
    }

    //Set
    public void setFileName(String nfileName) {
        fileName = nfileName;
    }

    // Get
    public long getFileSize() {
        return fileSize;
    }

    // Set
    public void setFileSize(long nfileSize) {
        fileSize = nfileSize;
    }

    // Get
    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String ncreatedDate) {
        createdDate = ncreatedDate;
    }

    // Get
    public long getDurationMs() {
        return durationMs;
    }

    //Set
    public void setDurationMs(long ndurationMs) {
        durationMs = ndurationMs;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, hence 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mediaType);
        dest.writeString(filePath);
        dest.writeString(fileName);
        dest.writeLong(fileSize);
        dest.writeString(createdDate);
        dest.writeLong(durationMs);
    }
}
