/*
 * Stand-in for the system's media provider (authority "media") as this app's media-store helpers
 * use it: rows found and written by file path (_data). Robolectric's own media provider follows
 * scoped storage and refuses _data, so the host registers this one instead
 * (Robolectric.setupContentProvider(MediaProvider.class, "media")). One table of media rows
 * (images, videos, other files) behind content://media/<volume>/images/media, .../video/media and
 * .../file, each with an optional /<id>.
 */
package com.ixlevia.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaProvider extends ContentProvider {
    private static final String TABLE = "files";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, media_type INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, orientation INTEGER, latitude REAL,"
                + " longitude REAL)");
        return true;
    }

    /** The media type of the uri's kind; 0 (any) for the files table. */
    private static int mediaType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String kind = segments.size() > 1 ? segments.get(1) : "";
        if ("images".equals(kind)) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        }
        return "video".equals(kind) ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : 0;
    }

    /** The uri's row id, or -1 when it names the whole table. */
    private static long rowId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && TextUtils.isDigitsOnly(last) ? Long.parseLong(last) : -1;
    }

    /** The caller's selection narrowed to the uri's media type and row. */
    private static String where(Uri uri, String selection, String[] args, List<String> outArgs) {
        List<String> clauses = new ArrayList<>();
        if (!TextUtils.isEmpty(selection)) {
            clauses.add("(" + selection + ")");
            if (args != null) {
                outArgs.addAll(Arrays.asList(args));
            }
        }
        if (mediaType(uri) != 0) {
            clauses.add("media_type = ?");
            outArgs.add(String.valueOf(mediaType(uri)));
        }
        if (rowId(uri) >= 0) {
            clauses.add("_id = ?");
            outArgs.add(String.valueOf(rowId(uri)));
        }
        return clauses.isEmpty() ? null : TextUtils.join(" AND ", clauses);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return db.query(TABLE, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (mediaType(uri) != 0) {
            row.put("media_type", mediaType(uri));
        }
        long id = db.insert(TABLE, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return db.update(TABLE, values, where, args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return db.delete(TABLE, where, args.toArray(new String[0]));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
