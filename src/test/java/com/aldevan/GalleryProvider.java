package com.aldevan;

import ai.pop.talk.ReadOnlyProvider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's MediaStore for tests (Robolectric has none): a provider under the "media" authority
 * over one SQLite table of files with the columns the picker reads. A query on the files
 * collection takes the caller's selection and order; a query on one item's Uri
 * (.../images/media/{id}, .../video/media/{id}, .../file/{id}) gives that row; there are no
 * thumbnails.
 */
public class GalleryProvider extends ReadOnlyProvider {

    private SQLiteDatabase db;
    private long dateAdded = 1_600_000_000L;

    /** Registers a new, empty gallery as the "media" provider. */
    public static GalleryProvider install() {
        return Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " mime_type TEXT, media_type INTEGER, _size INTEGER, duration INTEGER, bucket_id TEXT,"
                + " bucket_display_name TEXT, date_added INTEGER)");
        return true;
    }

    /** Adds a file on disk to the gallery, newer than those added before; returns its id. */
    public long add(File file, String mimeType, long durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mimeType.startsWith("video")
                ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Video.VideoColumns.DURATION, durationMs);
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, String.valueOf(file.getParentFile().getAbsolutePath().hashCode()));
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded++);
        return db.insert("files", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.contains("thumbnails")) {
            // No thumbnails are made: viewers fall back to the files themselves.
            return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
        }
        String last = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
        if (TextUtils.isDigitsOnly(last) && !last.isEmpty()) {
            return db.query("files", projection, "_id=?", new String[]{last}, null, null, null);
        }
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Nothing is deleted or changed: the gallery keeps what the test put in. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
