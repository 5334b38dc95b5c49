/*
 * Fixed file paths for the app's folder under the external storage root, with Audio and Video
 * subfolders, plus two request codes. The paths are computed once, when the class loads.
 */
package com.landaria.videotomp3.utils;

import android.os.Environment;

import java.io.File;

public class StoragePaths {
   public static final String folderName = "VideoToAudio";
   public static final String storageRootPath = Environment.getExternalStorageDirectory() + "/VideoToAudio";
   public static final String audioFolderPath = Environment.getExternalStorageDirectory() + File.separator + "VideoToAudio" + File.separator + "Audio";
   public static final String videoFolderPath = Environment.getExternalStorageDirectory() + File.separator + "VideoToAudio" + File.separator + "Video";
   public static final int requestCodeAudio = 12;
   public static final int requestCodeVideo = 11;
}
