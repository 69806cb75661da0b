package ai.pop.talk.utils;

import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.app2.ValueCallback;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import logging.core.Logger2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * Files shared into the app by other apps arrive as content Uris that are only readable for a
 * while. They are copied into a private temporary directory ("shared" in the cache directory)
 * before they are sent, and the copies are deleted once stored.
 */
public final class ShareFileHelper {

    private static final String SHARED_DIR = "shared";

    private ShareFileHelper() {
    }

    /**
     * Copies every Uri on a background thread, then calls back on the main thread with the copies
     * in the same order, or with null when there is nothing to copy or any copy fails (copies made
     * so far are deleted).
     */
    public static void copySharedFiles(Context context, List<Uri> uris, ValueCallback<List<File>> callback) {
        final Context appContext = context.getApplicationContext();
        TaskRunner.execute("copySharedFiles", () -> {
            List<File> files = copyAll(appContext, uris);
            TaskRunner.runOnMainThread("sharedFilesCopied", () -> callback.execute(files));
        });
    }

    /**
     * Deletes a file only if it is one of the temporary copies made here; any other path
     * (a user's photo, say) is left alone. Returns whether a file was deleted.
     */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        try {
            File sharedDir = getSharedDir(com.appscope.prefs.AppContextHolder.getContext());
            File parent = file.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(sharedDir.getCanonicalFile())) {
                return false;
            }
        } catch (IOException e) {
            Logger2.warn(e, "Cannot resolve %s", path);
            return false;
        }
        return file.delete();
    }

    private static File getSharedDir(Context context) {
        File dir = new File(context.getCacheDir(), SHARED_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static List<File> copyAll(Context context, List<Uri> uris) {
        if (uris == null || uris.isEmpty()) {
            return null;
        }
        List<File> copies = new ArrayList<>();
        for (Uri uri : uris) {
            File copy = copy(context, uri);
            if (copy == null) {
                for (File made : copies) {
                    made.delete();
                }
                return null;
            }
            copies.add(copy);
        }
        return copies;
    }

    private static File copy(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        File target = new File(getSharedDir(context), UUID.randomUUID() + "_" + fileName(resolver, uri));
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            FileUtils.copyInputStreamToFile(in, target);
            return target;
        } catch (IOException | SecurityException e) {
            Logger2.warn(e, "Cannot copy shared %s", uri);
            target.delete();
            return null;
        }
    }

    /**
     * The name the sharing app gave, else the Uri's last segment; an extension from the MIME type
     * is added when the name has none (the send path reads the type from it).
     */
    private static String fileName(ContentResolver resolver, Uri uri) {
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (RuntimeException e) {
                Logger2.debug("No display name for %s", uri);
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            name = "file";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (!name.contains(".")) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
            if (!TextUtils.isEmpty(extension)) {
                name = name + "." + extension;
            }
        }
        return name;
    }
}
