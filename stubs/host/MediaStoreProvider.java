// Stand-in for the device's media store under Robolectric: a ContentProvider for authority
// "media", kept in one SQLite table `files` in the app's files folder.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";
    public static final String TABLE = "files";

    // MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO and MEDIA_TYPE_VIDEO
    private static final int MEDIA_TYPE_AUDIO = 2;
    private static final int MEDIA_TYPE_VIDEO = 3;

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int VIDEO = 3;
    private static final int VIDEO_ID = 4;
    private static final int FILES = 5;
    private static final int FILES_ID = 6;

    private static final Uri AUDIO_URI = Uri.parse("content://media/external/audio/media");
    private static final Uri VIDEO_URI = Uri.parse("content://media/external/video/media");
    private static final Uri FILES_URI = Uri.parse("content://media/external/file");

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "external/audio/media", AUDIO);
        MATCHER.addURI(AUTHORITY, "external/audio/media/#", AUDIO_ID);
        MATCHER.addURI(AUTHORITY, "external/video/media", VIDEO);
        MATCHER.addURI(AUTHORITY, "external/video/media/#", VIDEO_ID);
        MATCHER.addURI(AUTHORITY, "external/file", FILES);
        MATCHER.addURI(AUTHORITY, "external/file/#", FILES_ID);
    }

    private Helper helper;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        File db = new File(context.getFilesDir(), "media.db");
        helper = new Helper(context, db.getPath());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = match(uri);
        Where where = where(match, uri, selection, selectionArgs);
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, where.selection,
                where.args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the real media store answers with MIME types for its item and
        // directory URIs, such as vnd.android.cursor.dir/audio.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        Uri tableUri;
        ContentValues row = values != null ? new ContentValues(values) : new ContentValues();
        if (match == AUDIO) {
            tableUri = AUDIO_URI;
            row.put("media_type", MEDIA_TYPE_AUDIO);
        } else if (match == VIDEO) {
            tableUri = VIDEO_URI;
            row.put("media_type", MEDIA_TYPE_VIDEO);
        } else if (match == FILES) {
            // Rows inserted through the files URI keep whatever media_type the caller supplied, or
            // none, while the real provider works the type out from the file itself.
            tableUri = FILES_URI;
        } else {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        if (!row.containsKey("date_added") || row.get("date_added") == null) {
            row.put("date_added", System.currentTimeMillis() / 1000);
        }
        // Nothing is read from the file at _data, so columns the real media store derives from it
        // stay null unless the caller passes them.
        long id = helper.getWritableDatabase().insert(TABLE, null, row);
        if (id == -1) {
            return null;
        }
        Uri result = ContentUris.withAppendedId(tableUri, id);
        notifyChange(uri);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        Where where = where(match, uri, selection, selectionArgs);
        // Only rows are removed, and the file named in _data stays on disk, while the real media
        // store also deletes that file.
        int count = helper.getWritableDatabase().delete(TABLE, where.selection, where.args);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        Where where = where(match, uri, selection, selectionArgs);
        int count = helper.getWritableDatabase().update(TABLE, values, where.selection, where.args);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public void shutdown() {
        helper.close();
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    // The caller's selection and args as given, plus media_type and _id terms from the URI.
    private static Where where(int match, Uri uri, String selection, String[] selectionArgs) {
        List<String> terms = new ArrayList<>();
        List<String> args = new ArrayList<>();
        if (!TextUtils.isEmpty(selection)) {
            terms.add("(" + selection + ")");
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        if (match == AUDIO || match == AUDIO_ID) {
            terms.add("media_type = ?");
            args.add(String.valueOf(MEDIA_TYPE_AUDIO));
        } else if (match == VIDEO || match == VIDEO_ID) {
            terms.add("media_type = ?");
            args.add(String.valueOf(MEDIA_TYPE_VIDEO));
        }
        if (match == AUDIO_ID || match == VIDEO_ID || match == FILES_ID) {
            terms.add("_id = ?");
            args.add(String.valueOf(ContentUris.parseId(uri)));
        }
        Where where = new Where();
        where.selection = terms.isEmpty() ? null : TextUtils.join(" AND ", terms);
        where.args = args.isEmpty() ? null : args.toArray(new String[0]);
        return where;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static class Where {
        String selection;
        String[] args;
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context, String path) {
            super(context, path, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "_data TEXT, "
                    + "title TEXT, "
                    + "artist TEXT, "
                    + "album TEXT, "
                    + "album_id INTEGER, "
                    + "duration INTEGER, "
                    + "_size INTEGER, "
                    + "mime_type TEXT, "
                    + "date_added INTEGER, "
                    + "date_modified INTEGER, "
                    + "is_music INTEGER, "
                    + "is_ringtone INTEGER, "
                    + "media_type INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
