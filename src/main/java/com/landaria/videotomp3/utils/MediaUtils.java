/*
 * Static helpers that read media from the device and format it for display. The list methods query
 * MediaStore for audio or video, newest first, keep only rows whose duration parses to a positive
 * number, and wrap them in model objects. The filter methods then narrow those lists with a case-
 * and accent-insensitive substring match built on normalizeText. Duration helpers read length
 * through MediaMetadataRetriever or MediaPlayer and release them before returning, while the
 * formatters turn raw bytes and milliseconds into labels. The class holds no mutable state; the
 * only shared value is the compiled pattern used to read converter progress lines.
 */
package com.landaria.videotomp3.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.landaria.videotomp3.model.AudioEnity;
import com.landaria.videotomp3.model.AudioSave;
import com.landaria.videotomp3.model.VideoEnity;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaUtils {
   public static final String m4aExtension = ".m4a";
   public static final String mp3Extension = ".mp3";
   public static final String oggExtension = ".ogg";
   public static final String wavExtension = ".wav";
   public static final String aacExtension = ".aac";
   public static final String flacExtension = ".flac";
   public static final String aviExtension = ".avi";
   public static final String flvExtension = ".flv";
   public static final String videoCheckKey = "video_check";
   public static final String videoAdKey = "VIDEOAD";
   public static final String rateAppCheckKey = "check_rate_app";
   public static final String treeUriKey = "treeUri";
   public static final String savePathKey = "SavePath";
   public static final String pathKey = "path";
   /**
    * Captures the run of digits, letters, underscores and colons after "time=", so
    * "time=00:01:05.33" yields "00:01:05" because the dot ends the match.
    */
   private static Pattern timePattern = Pattern.compile("time=([\\d\\w:]+)");
   public static final int typeAudio = 1;
   public static final int typeVideo = 2;
   public static final String supportEmail = "support@mail.example";

   /**
    * Scans every service ActivityManager reports, with no cap on the count, and compares each
    * one's class name with the given class's fully qualified name; the loop stops at the first
    * match, and an empty list gives false.
    */
   public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
      boolean running = false;
      Iterator<ActivityManager.RunningServiceInfo> iterator = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE).iterator();

      while(iterator.hasNext()) {
         if (serviceClass.getName().equals(iterator.next().service.getClassName())) {
            running = true;
            break;
         }
      }

      return running;
   }

   /**
    * Returns 0 when the file reports no duration. An IllegalArgumentException from setDataSource
    * is swallowed, so a bad path still reaches extractMetadata. The retriever is released after.
    */
   public static long getFileDuration(Context context, String path) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();

      try {
         Log.d("filezzz", path);
         retriever.setDataSource(path);
      } catch (IllegalArgumentException e) {
      }

      // Runs even when setDataSource failed above, and the release below happens before parsing,
      // so the retriever is freed whatever text comes back.
      String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      try {
         retriever.release();
      } catch (java.io.IOException e) {
         e.printStackTrace();
      }
      long duration;
      if (durationText != null) {
         duration = Long.parseLong(durationText);
      } else {
         duration = 0L;
      }

      return duration;
   }

   /**
    * Removes the MediaStore Files rows on external storage whose _data column exactly equals the
    * given path; a path with no such row removes nothing.
    */
   public static void deleteMediaFile(Context context, String path) {
      context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data=?", new String[]{path});
   }

   /**
    * Returns 0 when MediaPlayer cannot be created for the URI. The player is released after use.
    */
   public static long getUriDuration(String uri, Context context) {
      MediaPlayer player = MediaPlayer.create(context, Uri.parse(uri));
      long duration;
      if (player == null) {
         duration = 0L;
      } else {
         duration = player.getDuration();
         player.release();
      }

      return duration;
   }

   /**
    * Recursively sums file lengths in bytes. A plain file returns its own length, and a folder
    * that cannot be listed counts as empty.
    */
   public static double getFolderSize(File file) {
      double size;
      if (file.isDirectory()) {
         size = 0.0D;
         File[] children = file.listFiles();
         int count = children == null ? 0 : children.length;

         int index;
         for(index = 0; index < count; ++index) {
            size += getFolderSize(children[index]);
         }
      } else {
         size = file.length();
      }

      return size;
   }

   /**
    * Converts to kilobytes first and switches to megabytes from 1000 Kb, not 1024, rounding
    * half-even to two places: 512,000 bytes is 500 Kb and prints "500.00 Kb", while 1,024,000
    * bytes is exactly 1000 Kb and prints "0.98 Mb".
    */
   public static String formatSizeKbMb(double bytes) {
      bytes /= 1024.0D;
      return bytes >= 1000.0D ? (new BigDecimal(bytes / 1024.0D)).setScale(2, BigDecimal.ROUND_HALF_EVEN) + " Mb" : (new BigDecimal(bytes)).setScale(2, BigDecimal.ROUND_HALF_EVEN) + " Kb";
   }

   // Reads the "time=hh:mm:ss" value from a converter progress line and returns it in seconds.
   public static long parseProgressSeconds(String line, long totalSeconds) {
      // Only lines that contain "speed" are read; any other line, or one with no time= match,
      // returns 0.
      if (line.contains("speed")) {
         Matcher matcher = timePattern.matcher(line);
         if (matcher.find()) {
            String[] parts = matcher.group(1).split(":");
            // The captured text must have at least three colon-separated parts: "00:01:05" gives 0
            // hours plus 1 minute as 60 seconds, then adds 5, so 65 is returned.
            long hoursAndMinutes = TimeUnit.HOURS.toSeconds(Long.parseLong(parts[0])) + TimeUnit.MINUTES.toSeconds(Long.parseLong(parts[1]));
            long seconds = Long.parseLong(parts[2]) + hoursAndMinutes;
            // This division runs before the return, so a totalSeconds of 0 throws
            // ArithmeticException instead of returning the seconds.
            int percent = (int)(100L * seconds / totalSeconds);
            return seconds;
         }
      }

      return 0L;
   }

   public static List<AudioEnity> getAudioList(Context context) {
      Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
      ArrayList<AudioEnity> audioList = new ArrayList<>();
      // The cursor indices below follow this projection order, so column 2 is artist and column 3
      // is album.
      String[] projection = new String[]{"_id", "title", "artist", "album", "duration", "_data", "album_id", "date_modified"};
      Cursor cursor = context.getContentResolver().query(audioUri, projection, null, null, "date_added DESC");
      if (cursor != null && cursor.moveToNext()) {
         do {
            String id = cursor.getString(0);
            String title = cursor.getString(1);
            String album = cursor.getString(3);
            String artist = cursor.getString(2);
            String duration = cursor.getString(4);
            String data = cursor.getString(5);
            int albumId = cursor.getInt(6);
            String dateModified = cursor.getString(7);
            // Appends the album id to the albumart base URI, so album id 7 gives a URI ending in
            // /7.
            String albumArt = ContentUris.withAppendedId(albumArtUri, albumId).toString();
            Log.d("medialog", data);
            // Rows with a null, non-numeric or non-positive duration are skipped, and a
            // non-numeric one only prints its stack trace. The millisecond duration is narrowed to
            // int for the entity.
            if (duration != null) {
               try {
                  if (Long.parseLong(duration) > 0L) {
                     AudioEnity audio = new AudioEnity(title, artist, album, null, null, data, (int) Long.parseLong(duration), null, null);
                     audio.setThumbnail(albumArt);
                     audioList.add(audio);
                  }
               } catch (NumberFormatException e) {
                  e.printStackTrace();
               }
            }
         } while(cursor.moveToNext());
      }

      // Closed after the loop whether or not any row was read; a null cursor yields an empty list.
      if (cursor != null) {
         cursor.close();
      }

      return audioList;
   }

   public static List<AudioSave> getSavedAudioList(Context context) {
      ArrayList<AudioSave> savedList = new ArrayList<>();
      String[] projection = new String[]{"_id", "title", "artist", "album", "duration", "_data", "album_id", "date_added", "_size"};
      // The LIKE selection keeps only rows whose file path lies in the app's Audio folder under
      // the fixed /storage/emulated/0 root.
      Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, "_data like '%/storage/emulated/0/VideoToAudio/Audio/%'", null, "date_added DESC");
      if (cursor != null && cursor.moveToNext()) {
         do {
            String title = cursor.getString(1);
            String data = cursor.getString(5);
            String duration = cursor.getString(4);
            long size = cursor.getLong(8);
            long dateAdded = cursor.getLong(7);
            if (duration != null) {
               try {
                  if (Long.parseLong(duration) > 0L) {
                     AudioSave audioSave = new AudioSave();
                     audioSave.setFileName(title);
                     audioSave.setFilePath(data);
                     audioSave.setDurationMs(Long.parseLong(duration));
                     audioSave.setFileSize(size);
                     // date_added is stored as its decimal text, in the seconds MediaStore
                     // records.
                     audioSave.setCreatedDate(String.valueOf(dateAdded));
                     savedList.add(audioSave);
                  }
               } catch (NumberFormatException e) {
                  e.printStackTrace();
               }
            }
         } while(cursor.moveToNext());
      }

      if (cursor != null) {
         cursor.close();
      }

      return savedList;
   }

   /**
    * Compares the byte count as a float against binary units: under 1 MiB prints Kb, under 1 GiB
    * prints Mb, 1 TiB or more returns an empty string, and anything between prints Gb. For example
    * 1,572,864 bytes divided by 1,048,576 is 1.5 and prints "1.50 Mb".
    */
   public static String formatByteSize(long bytes) {
      DecimalFormat format = new DecimalFormat("0.00");
      float megabyte = 1024.0F * 1024.0F;
      float gigabyte = 1024.0F * megabyte;
      StringBuilder builder;
      if (bytes < megabyte) {
         builder = new StringBuilder();
         builder.append(format.format(bytes / 1024.0F));
         builder.append(" Kb");
         return builder.toString();
      } else if (bytes < gigabyte) {
         builder = new StringBuilder();
         builder.append(format.format(bytes / megabyte));
         builder.append(" Mb");
         return builder.toString();
      } else if (bytes >= 1024.0F * gigabyte) {
         return "";
      } else {
         builder = new StringBuilder();
         builder.append(format.format(bytes / gigabyte));
         builder.append(" Gb");
         return builder.toString();
      }
   }

   public static List<VideoEnity> getVideoList(Context context) {
      Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
      ArrayList<VideoEnity> videoList = new ArrayList<>();
      String[] projection = new String[]{"_id", "title", "artist", "album", "duration", "_data"};
      Cursor cursor = context.getContentResolver().query(videoUri, projection, null, null, "date_added DESC");
      if (cursor != null && cursor.moveToNext()) {
         do {
            String id = cursor.getString(0);
            String title = cursor.getString(1);
            String artist = cursor.getString(2);
            String album = cursor.getString(3);
            String data = cursor.getString(5);
            String duration = cursor.getString(4);
            // Rejects both a missing duration and the literal text "null" before parsing, then
            // keeps only positive durations.
            if (duration != null && !duration.equals("null") && Long.parseLong(duration) > 0L) {
               videoList.add(new VideoEnity(id, title, album, artist, duration, data));
            }
         } while(cursor.moveToNext());
      }

      if (cursor != null) {
         cursor.close();
      }

      return videoList;
   }

   public static List<VideoEnity> getSavedVideoList(Context context) {
      Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
      ArrayList<VideoEnity> videoList = new ArrayList<>();
      String[] projection = new String[]{"_id", "title", "artist", "album", "duration", "_data"};
      Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, "_data like '%/storage/emulated/0/VideoToAudio/Video/%'", null, "date_added DESC");
      if (cursor != null && cursor.moveToNext()) {
         do {
            String id = cursor.getString(0);
            String title = cursor.getString(1);
            String artist = cursor.getString(2);
            String album = cursor.getString(3);
            String data = cursor.getString(5);
            String duration = cursor.getString(4);
            VideoEnity video = new VideoEnity(id, title, album, artist, duration, data);
            // Besides the LIKE selection, each entity's path must also contain
            // /VideoToAudio/Video; the duration checks match getVideoList.
            if (video.getPath().contains("/VideoToAudio/Video") && duration != null && !duration.equals("null") && Long.parseLong(duration) > 0L) {
               videoList.add(video);
            }
         } while(cursor.moveToNext());
      }

      if (cursor != null) {
         cursor.close();
      }

      return videoList;
   }

   /**
    * Unlike getFileDuration, any failure here returns -1, including a bad path or a missing
    * duration that makes Integer.valueOf throw; the finally block releases the retriever on both
    * paths.
    */
   public static int getMetadataDuration(String path) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();

      int duration;
      try {
         try {
            retriever.setDataSource(path);
            duration = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
         } catch (Exception e) {
            e.printStackTrace();
            duration = -1;
         }
      } finally {
         // release() declares IOException from API 29 on.
         try {
            retriever.release();
         } catch (java.io.IOException e) {
            e.printStackTrace();
         }
      }

      return duration;
   }

   /**
    * Splits milliseconds into whole hours, minutes and seconds, padding minutes and seconds to two
    * digits and showing hours, unpadded, only when non-zero: 3,725,000 ms gives "1:02:05" and
    * 65,000 ms gives "01:05".
    */
   public static String formatDuration(long millis) {
      long seconds = millis / 1000L % 60L;
      long minutes = millis / 60000L % 60L;
      long hours = millis / 3600000L;
      String secondsText;
      if (seconds < 10L) {
         secondsText = "0" + seconds;
      } else {
         secondsText = "" + seconds;
      }

      String minutesText;
      if (minutes < 10L) {
         minutesText = "0" + minutes;
      } else {
         minutesText = "" + minutes;
      }

      String hoursText = "" + hours;
      return hours > 0L ? hoursText + ":" + minutesText + ":" + secondsText : minutesText + ":" + secondsText;
   }

   /**
    * Keeps, in input order, the entries whose lower-cased, accent-stripped name contains the query
    * normalized the same way. An empty query keeps every entry, since every string contains the
    * empty string, and the input list is left unchanged.
    */
   public static List<AudioEnity> filterAudio(List<AudioEnity> audioList, String query) {
      String normalizedQuery = normalizeText(query.toLowerCase());
      ArrayList<AudioEnity> result = new ArrayList<>();
      Iterator<AudioEnity> iterator = audioList.iterator();

      while(iterator.hasNext()) {
         AudioEnity audio = iterator.next();
         if (normalizeText(audio.getName().toLowerCase()).contains(normalizedQuery)) {
            result.add(audio);
         }
      }

      return result;
   }

   public static List<AudioSave> filterSavedAudio(List<AudioSave> savedList, String query) {
      String normalizedQuery = normalizeText(query.toLowerCase());
      ArrayList<AudioSave> result = new ArrayList<>();
      Iterator<AudioSave> iterator = savedList.iterator();

      while(iterator.hasNext()) {
         AudioSave audioSave = iterator.next();
         if (query.equals("")) {
            result.add(audioSave);
         } else if (normalizeText(audioSave.getFileName().toLowerCase()).contains(normalizedQuery)) {
            result.add(audioSave);
         }
      }

      return result;
   }

   public static List<VideoEnity> filterVideo(List<VideoEnity> videoList, String query) {
      String normalizedQuery = normalizeText(query.toLowerCase());
      ArrayList<VideoEnity> result = new ArrayList<>();
      Iterator<VideoEnity> iterator = videoList.iterator();

      while(iterator.hasNext()) {
         VideoEnity video = iterator.next();
         if (normalizeText(video.getTitle().toLowerCase()).contains(normalizedQuery)) {
            result.add(video);
         }
      }

      return result;
   }

   // Strips diacritics so that searches ignore accents.
   public static String normalizeText(String text) {
      // NFD splits accented letters into a base letter plus combining marks, which the pattern
      // then removes, so "é" becomes "e"; the two characters replaced afterwards are mapped to D
      // and d by hand.
      String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
      Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
      return pattern.matcher(decomposed).replaceAll("").replaceAll("\u0110", "D").replaceAll("\u0111", "d");
   }

   /**
    * Does nothing unless the activity, its focused view and that view's window token all exist,
    * because hideSoftInputFromWindow needs that token to target the focused window.
    */
   public static void hideKeyboard(Activity activity) {
      if (activity != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
         InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
         if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
         }
      }

   }
}
