/*
 * Builds Item values from the media cursor's rows and carries them between screens as Parcelables.
 * The row constructor derives each item's content Uri from its id and MIME type, while the Parcel
 * constructor restores the Uri as written. equals and hashCode both use id and Uri, so items can
 * serve as set and map keys.
 */
package com.aldevan.internal.entity;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.aldevan.MediaUtils;

/**
 * One photo or video of the device's MediaStore, as a row of the album media cursor gives it.
 * Items are equal when their MediaStore ids are.
 */
public class Item implements Parcelable {

    public final long id;
    public final String mimeType;
    public final Uri uri;
    /** Size in bytes. */
    public final long size;
    /** Duration in ms; 0 for images. */
    public final long duration;

    private Item(long id, String mimeType, long size, long duration) {
        this.id = id;
        this.mimeType = mimeType;
        this.size = size;
        this.duration = duration;
        // The collection follows the MIME type's prefix: an image/jpeg item with id 42 gets the
        // images collection Uri with 42 appended; a null MIME type, or one that is neither image
        // nor video, falls back to the files collection.
        Uri collection;
        if (isImage()) {
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (isVideo()) {
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            collection = MediaStore.Files.getContentUri("external");
        }
        this.uri = ContentUris.withAppendedId(collection, id);
    }

    private Item(Parcel source) {
        // Fields are read in exactly the order writeToParcel writes them; changing one side
        // without the other misreads every later field.
        id = source.readLong();
        mimeType = source.readString();
        uri = source.readParcelable(Uri.class.getClassLoader());
        size = source.readLong();
        duration = source.readLong();
    }

    /** The item at the cursor's current row (columns _id, mime_type, _size and duration). */
    public static Item fromCursor(Cursor cursor) {
        return new Item(
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)),
                longOrZero(cursor, MediaStore.MediaColumns.SIZE),
                longOrZero(cursor, MediaStore.Video.VideoColumns.DURATION));
    }

    private static long longOrZero(Cursor cursor, String column) {
        // A missing column (index -1) and an SQL NULL both read as 0, so a row with no stored
        // duration gets duration 0.
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    public Uri getContentUri() {
        return uri;
    }

    public boolean isImage() {
        return MediaUtils.isImage(mimeType);
    }

    public boolean isVideo() {
        return MediaUtils.isVideo(mimeType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Item)) {
            return false;
        }
        Item other = (Item) obj;
        return id == other.id && uri.equals(other.uri);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields equals compares, so equal items always hash alike.
        return 31 * Long.valueOf(id).hashCode() + uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(mimeType);
        dest.writeParcelable(uri, 0);
        dest.writeLong(size);
        dest.writeLong(duration);
    }

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel source) {
            return new Item(source);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };
}
