/*
 * Resolves the app's storage locations and maps attachments to files. Directory paths are fixed
 * File objects built once when the class loads. Most sit under one folder on external storage; the
 * image cache and the group icons use the app's private cache and files directories. Getters
 * create their directory on demand, while createDirectories makes the image, video and
 * transcription folders up front. Stream copying, size formatting and cache lookups complete the
 * helpers.
 */
package ai.pop.talk.utils;

import ai.pop.talk.model.Attachment;

import android.net.Uri;
import android.os.Environment;

import com.appscope.prefs.AppContextHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MediaStorage {

    public static final File popDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pop");
    static final File imagesDir = new File(popDir + File.separator + "Pop Images");
    static final File videosDir = new File(popDir + File.separator + "Pop Videos");
    /**
     * The leading dot gives a hidden directory name, unlike the image and video folders.
     */
    private static final File audioDir = new File(popDir + File.separator + ".Pop Audio");
    /**
     * Built in a static initializer from AppContextHolder.getContext(), so the holder must already
     * return a context when this class is first loaded.
     */
    private static final File imageCacheDir = new File(AppContextHolder.getContext().getCacheDir(), "ImageCache");
    private static final File phoneLogDir = new File(popDir + File.separator + "PhoneActivityLog");
    private static final File predefinedMediaDir =  new File(popDir + File.separator + "PredefinedMedia");

    public static final File transcriptionsDir = new File(popDir + File.separator + "Pop Transcriptions");

    /**
     * Creates only four folders; the audio, phone-log and predefined-media folders come from their
     * own getters instead. The results of mkdirs are ignored.
     */
    static void createDirectories() {
        if (!MediaStorage.popDir.exists()) {
            MediaStorage.popDir.mkdirs();
        }
        if (!MediaStorage.imagesDir.exists()) {
            MediaStorage.imagesDir.mkdirs();
        }
        if (!MediaStorage.videosDir.exists()) {
            MediaStorage.videosDir.mkdirs();
        }
        if (!MediaStorage.transcriptionsDir.exists()) {
            MediaStorage.transcriptionsDir.mkdirs();
        }
    }

    public static File getAudioDir(){
        if (!MediaStorage.popDir.exists()) {
            MediaStorage.popDir.mkdirs();
        }
        if (!MediaStorage.audioDir.exists()) {
            MediaStorage.audioDir.mkdirs();
        }
        return MediaStorage.audioDir;
    }

    public static File getPhoneLogDir(){
        if (!MediaStorage.popDir.exists()) {
            MediaStorage.popDir.mkdirs();
        }
        if (!MediaStorage.phoneLogDir.exists()) {
            MediaStorage.phoneLogDir.mkdirs();
        }
        return MediaStorage.phoneLogDir;
    }
    public static File getPredefinedMediaDir(){
        if (!MediaStorage.popDir.exists()) {
            MediaStorage.popDir.mkdirs();
        }
        if (!MediaStorage.predefinedMediaDir.exists()) {
            MediaStorage.predefinedMediaDir.mkdirs();
        }
        return MediaStorage.predefinedMediaDir;
    }
    // Given an attachment, return a file. The parent directory depends on the attachment type.
    public static File getAttachmentFile(final Attachment pAttachment) {
        // Only IMAGE and VIDEO get a parent. For any other type the parent stays null, so the File
        // is the bare file name, a path relative to the process working directory, and
        // attachmentExists checks that path.
        File vCheckDir;

        final Attachment.AttachmentType vAttachmentType = pAttachment.getAttachmentType();

        if (vAttachmentType == Attachment.AttachmentType.IMAGE) {
            vCheckDir = MediaStorage.imagesDir;
        }
        else if (vAttachmentType == Attachment.AttachmentType.VIDEO) {
            vCheckDir = MediaStorage.videosDir;
        }
        else {
            vCheckDir = null;
        }

        return new File(vCheckDir, pAttachment.getAttachmentFileName());
    }

    // Given an attachment, return its file in the transcriptions directory.
    public static File getTranscriptionFile(final Attachment pAttachment) {
        File vCheckDir;
        vCheckDir = MediaStorage.transcriptionsDir;
        return new File(vCheckDir, pAttachment.getAttachmentFileName());
    }

    /**
     * Stops at the first missing file; an empty list yields true.
     */
    public static boolean allAttachmentsExist(final List<Attachment> pAttachments) {
        for (final Attachment vAttachment : pAttachments) {
            if (!attachmentExists(vAttachment)) {
                return false;
            }
        }
        return true;
    }

    public static boolean attachmentExists(final Attachment pAttachment) {
        final File vAttachmentFile = getAttachmentFile(pAttachment);
        return vAttachmentFile.exists();
    }

    /**
     * Picks the 1024-based unit from the logarithm and keeps at most one decimal: 1536 gives
     * log10(1536)/log10(1024) ≈ 1.06, so index 1, then 1536/1024 = 1.5, giving "1.5 KB". Zero or
     * negative sizes give the bare string "0".
     */
    static String formatFileSize(final long pSize) {
        if (pSize <= 0) {
            return "0";
        }
        final String[] vUnits = new String[]{"B", "KB", "MB", "GB", "TB"};
        final int vIndex = (int) (Math.log10((double) pSize) / Math.log10(1024));
        final DecimalFormat vDecimalFormat = new DecimalFormat("#,##0.#");
        return vDecimalFormat.format(pSize / Math.pow(1024, vIndex)) + " " + vUnits[vIndex];
    }

    /**
     * Copies in 4096-byte chunks until read returns -1, then closes both streams, so callers must
     * not use them afterwards; returns the number of bytes copied.
     */
    static long copyStream(final InputStream pInputStream, final OutputStream pOutputStream) throws IOException {
        final byte[] vBuffer = new byte[4096];
        long vReadSize;
        long vTotalSize = 0;
        while ((vReadSize = pInputStream.read(vBuffer)) != -1) {
            pOutputStream.write(vBuffer, 0, (int) vReadSize);
            vTotalSize += vReadSize;
        }
        pInputStream.close();
        pOutputStream.close();
        return vTotalSize;
    }

    /**
     * Only builds the path; the image file itself is not created. The .nomedia marker keeps the
     * media scanner out of the folder. The name uses a timestamp with one-second resolution, so
     * two calls within the same second return the same path.
     */
    public static File createGroupIconFile() throws Exception {
        final File vGroupIconsDir = new File(AppContextHolder.getContext().getFilesDir(), "/group_icons/");
        if(!vGroupIconsDir.exists())
            vGroupIconsDir.mkdirs();

        //Avoid scanning
        File pNoMedia = new File(vGroupIconsDir,".nomedia");
        if(!pNoMedia.exists()) {
            pNoMedia.createNewFile();
        }
        // Create an image file name
        String imageFileName = String.format("JPEG_%s.jpg", new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()));

        return new File(vGroupIconsDir, imageFileName);
    }

    /**
     * Gives a file Uri only when the attachment file is already present, otherwise null.
     */
    public static Uri getAttachmentUri(Attachment pAttachment) {
        if(attachmentExists(pAttachment)) {
            return Uri.fromFile(getAttachmentFile(pAttachment));
        } else {
            return null;
        }
    }

    /**
     * Recreates the folder on any call after the cache directory was cleared.
     */
    public static File getImageCacheDir(){
        if (!MediaStorage.imageCacheDir.exists()) {
            MediaStorage.imageCacheDir.mkdirs();
        }
        return MediaStorage.imageCacheDir;
    }

    /**
     * Returns null, not a File for a missing path, when the name is not in the cache.
     */
    public static File getCachedImage(final String pFileName) {
        final File vImageFile = new File(MediaStorage.getImageCacheDir(), pFileName);
        if (vImageFile.exists()) {
            timber.log.Timber.d("### File is available in cache " + vImageFile.getAbsolutePath());
            return vImageFile;
        }
        return null;
    }
}
