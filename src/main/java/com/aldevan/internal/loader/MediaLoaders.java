/*
 * Builds the two cursor loaders the picker reads, one listing albums and one listing an album's
 * media. Both query MediaStore's files table with the filter from mediaSelection, which reads the
 * shared SelectionSpec when a loader is created, so the settings must be in place first. The album
 * loader folds the filtered rows itself into a MatrixCursor for Album.fromCursor; the media loader
 * hands its rows to Item.fromCursor as they come.
 */
package com.aldevan.internal.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.aldevan.internal.entity.Album;
import com.aldevan.internal.entity.SelectionSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loaders of the device's photos and videos from MediaStore, filtered by the picker's settings
 * (photos, videos or both), newest first.
 */
public final class MediaLoaders {

    /**
     * The files table holds images and videos together, so one query covers both kinds and the
     * media_type clause narrows it.
     */
    private static final Uri QUERY_URI = MediaStore.Files.getContentUri("external");
    /**
     * Newest first; the album loader relies on this to take each album's first row as its cover.
     */
    private static final String ORDER_BY = MediaStore.MediaColumns.DATE_ADDED + " DESC";

    private static final String COLUMN_BUCKET_ID = MediaStore.Images.ImageColumns.BUCKET_ID;
    private static final String COLUMN_BUCKET_NAME = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;

    /** Columns of the album cursor, one row per album, the "all" album first. */
    private static final String[] ALBUM_COLUMNS = {
            MediaStore.Files.FileColumns._ID,
            COLUMN_BUCKET_ID,
            COLUMN_BUCKET_NAME,
            MediaStore.MediaColumns.DATA,
            Album.COLUMN_COUNT};

    private static final String[] ALBUM_PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            COLUMN_BUCKET_ID,
            COLUMN_BUCKET_NAME,
            MediaStore.MediaColumns.DATA};

    private static final String[] MEDIA_PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.MediaColumns.DATA};

    private MediaLoaders() {
    }

    /** The albums that hold wanted media: the "all" album, then one per MediaStore bucket. */
    public static Loader<Cursor> createLoader(Context context) {
        return new AlbumLoader(context);
    }

    /** The wanted media of one album (every album's for the "all" album). */
    public static Loader<Cursor> createMediaLoader(Context context, Album album) {
        List<String> args = new ArrayList<>();
        String selection = mediaSelection(args);
        if (!album.isAll()) {
            // The bucket clause is appended after the kind clause and its value after the kind
            // values, so placeholders and args line up; for bucket 123 with both kinds, args
            // become the image type, the video type, then 123.
            selection += " AND " + COLUMN_BUCKET_ID + "=?";
            args.add(album.getId());
        }
        return new CursorLoader(context, QUERY_URI, MEDIA_PROJECTION, selection,
                args.toArray(new String[0]), ORDER_BY);
    }

    /** Rows of the wanted media kinds that are not empty; the values go into args. */
    private static String mediaSelection(List<String> args) {
        SelectionSpec spec = SelectionSpec.getInstance();
        String selection;
        if (spec.onlyShowImages()) {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
        } else if (spec.onlyShowVideos()) {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        } else {
            // The parentheses keep the OR from binding with the appended AND clauses; without
            // them, the size and bucket tests would apply only to the video test.
            selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?)";
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        }
        // Rows whose size is 0 or NULL fail this test and are left out of both loaders.
        return selection + " AND " + MediaStore.MediaColumns.SIZE + ">0";
    }

    /**
     * Reads every wanted media row once and groups the rows by bucket, counting them; each album's
     * cover is its newest item.
     */
    private static final class AlbumLoader extends CursorLoader {

        AlbumLoader(Context context) {
            super(context, QUERY_URI, ALBUM_PROJECTION, null, null, ORDER_BY);
            // The selection is set after super because mediaSelection fills args while building
            // the string, and no statement can run before the super call.
            List<String> args = new ArrayList<>();
            setSelection(mediaSelection(args));
            setSelectionArgs(args.toArray(new String[0]));
        }

        @Override
        public Cursor loadInBackground() {
            Cursor media = super.loadInBackground();
            Map<String, Object[]> albums = new LinkedHashMap<>();
            String allCover = null;
            long total = 0;
            if (media != null) {
                try {
                    int bucketIdIndex = media.getColumnIndexOrThrow(COLUMN_BUCKET_ID);
                    int bucketNameIndex = media.getColumnIndexOrThrow(COLUMN_BUCKET_NAME);
                    int dataIndex = media.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                    while (media.moveToNext()) {
                        String bucketId = media.getString(bucketIdIndex);
                        String path = media.getString(dataIndex);
                        // Rows come newest first, so the first path seen is the newest item
                        // overall and becomes the all album's cover.
                        if (allCover == null) {
                            allCover = path;
                        }
                        total++;
                        // A row with no bucket still counts toward the all album's total but joins
                        // no bucket album.
                        if (bucketId == null) {
                            continue;
                        }
                        Object[] album = albums.get(bucketId);
                        if (album == null) {
                            // Holds id, name, cover path and count; a bucket's first row is its
                            // newest, so that path is its cover.
                            album = new Object[]{bucketId, media.getString(bucketNameIndex), path, 0L};
                            albums.put(bucketId, album);
                        }
                        album[3] = (Long) album[3] + 1;
                    }
                } finally {
                    media.close();
                }
            }
            MatrixCursor result = new MatrixCursor(ALBUM_COLUMNS, albums.size() + 1);
            long rowId = 0;
            // With no rows, the all album gets an empty cover and count 0, so Album.isEmpty is
            // true.
            result.addRow(new Object[]{rowId++, Album.ALBUM_ID_ALL, null, allCover == null ? "" : allCover, total});
            for (Object[] album : albums.values()) {
                // LinkedHashMap keeps buckets in order of first appearance, so albums are listed
                // by their newest item, newest first.
                result.addRow(new Object[]{rowId++, album[0], album[1], album[2], album[3]});
            }
            return result;
        }
    }
}
