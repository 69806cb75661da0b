/*
 * Turns a Uri into a file path on the device. getPath returns the path of a file Uri or
 * scheme-less Uri as it stands, and returns null for any scheme other than file or content. A
 * content Uri is either decoded from the document id of one of three system document providers or
 * looked up through the provider's DATA column. queryDataColumn does every provider lookup and
 * turns each of its failures into null.
 */
package com.aldevan.internal.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Finds the file path behind a Uri: a file Uri or bare path, a MediaStore item, or a document of
 * the external storage or media providers.
 */
public final class PathResolver {

    private PathResolver() {
    }

    /** The file path, or null when the Uri names no file on this device. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            // The limit of 2 splits only at the first colon, so "primary:DCIM/a:b.jpg" gives
            // "primary" and "DCIM/a:b.jpg"; an id with no colon gives one part.
            String[] parts = documentId.split(":", 2);
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume maps to a path; an id for any other volume, or one with
                // no colon, gives null.
                return "primary".equalsIgnoreCase(parts[0]) && parts.length == 2
                        ? Environment.getExternalStorageDirectory() + "/" + parts[1] : null;
            }
            if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // A "raw:" id carries the path itself, e.g. "raw:/sdcard/Download/a.pdf" yields
                // "/sdcard/Download/a.pdf".
                if (parts.length == 2 && "raw".equals(parts[0])) {
                    return parts[1];
                }
                // Otherwise the whole id must be a number to append to the public downloads Uri;
                // any other id throws NumberFormatException and gives null.
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
                    return queryDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && parts.length == 2) {
                Uri collection;
                // The part before the colon picks the collection, with unknown types falling back
                // to the general Files table; the part after it is bound to _ID as a selection
                // argument.
                if ("image".equals(parts[0])) {
                    collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(parts[0])) {
                    collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(parts[0])) {
                    collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    collection = MediaStore.Files.getContentUri("external");
                }
                return queryDataColumn(context, collection, MediaStore.MediaColumns._ID + "=?",
                        new String[]{parts[1]});
            }
            return null;
        }
        // A content Uri that is not a document, such as a MediaStore item, is queried as it is.
        return queryDataColumn(context, uri, null, null);
    }

    /**
     * Returns the DATA column of the first row, or null when there is no cursor, no row, no such
     * column (getColumnIndex gives -1) or the provider throws; try-with-resources closes the
     * cursor on each path.
     */
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (RuntimeException e) {
            // The provider does not give paths.
        }
        return null;
    }
}
