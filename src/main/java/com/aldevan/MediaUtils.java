package com.aldevan;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The media types the picker can show, each with its MIME type and file extensions. A set of them
 * is what {@link MediaPicker.Builder#mimeTypes} takes.
 */
public enum MediaUtils {

    JPEG("image/jpeg", "jpg", "jpeg"),
    PNG("image/png", "png"),
    GIF("image/gif", "gif"),
    BMP("image/x-ms-bmp", "bmp"),
    WEBP("image/webp", "webp"),
    HEIC("image/heic", "heic", "heif"),

    MPEG("video/mpeg", "mpeg", "mpg"),
    MP4("video/mp4", "mp4", "m4v"),
    QUICKTIME("video/quicktime", "mov"),
    THREEGPP("video/3gpp", "3gp", "3gpp"),
    THREEGPP2("video/3gpp2", "3g2", "3gpp2"),
    MKV("video/x-matroska", "mkv"),
    WEBM("video/webm", "webm"),
    TS("video/mp2ts", "ts"),
    AVI("video/avi", "avi");

    private final String mimeTypeName;
    private final Set<String> extensions;

    MediaUtils(String mimeTypeName, String... extensions) {
        this.mimeTypeName = mimeTypeName;
        Set<String> set = new HashSet<>();
        Collections.addAll(set, extensions);
        this.extensions = Collections.unmodifiableSet(set);
    }

    public String getMimeTypeName() {
        return mimeTypeName;
    }

    public boolean isImage() {
        return mimeTypeName.startsWith("image/");
    }

    public boolean isVideo() {
        return mimeTypeName.startsWith("video/");
    }

    @Override
    public String toString() {
        return mimeTypeName;
    }

    /** Every image and video type. */
    public static Set<MediaUtils> getMimeTypes() {
        return EnumSet.allOf(MediaUtils.class);
    }

    public static boolean isImage(String mimeType) {
        return mimeType != null && mimeType.toLowerCase(Locale.US).startsWith("image");
    }

    public static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.toLowerCase(Locale.US).startsWith("video");
    }

    /** The type whose extension the name ends with, or null. */
    private static MediaUtils fromFileName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return null;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.US);
        for (MediaUtils type : values()) {
            if (type.extensions.contains(extension)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Whether the Uri names a video: a file path (with or without the file scheme) or a URL by its
     * extension, a MediaStore content Uri by its "video" collection.
     */
    public static boolean isVideo(Uri uri) {
        if (uri == null) {
            return false;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            for (String segment : uri.getPathSegments()) {
                if ("video".equals(segment)) {
                    return true;
                }
            }
        }
        MediaUtils type = fromFileName(uri.getLastPathSegment() != null ? uri.getLastPathSegment() : uri.getPath());
        return type != null && type.isVideo();
    }
}
