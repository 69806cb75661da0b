package ai.pop.talk.database;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.model.Audio.AudioItemType;
import ai.pop.talk.model.AudioItem;
import ai.pop.talk.model.Message;
import ai.pop.talk.playback2.MediaSources;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;
import ai.pop.talk.utils.MediaStorage;
import ai.pop.talk.utils.MediaUrls;
import ai.pop.talk.utils.S3Transfer;

import android.net.Uri;
import android.text.TextUtils;

import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

/**
 * Local copies of message audio. A message's audio lives in the audio folder under the file name of
 * its media URL (for message X, "X.m4a"; a recording in progress is written to that same file).
 * Missing files are downloaded from the audio bucket of the bucket store, whose object key is that
 * same name. Predefined audio (objects under PREDEFINED_PREFIX in the audio bucket) is kept in the
 * predefined media folder.
 */
public class AudioFileManager {
    private static final String AUDIO_EXTENSION = ".m4a";
    private static final String PREDEFINED_PREFIX = "predefined/";

    private static final AudioFileManager instance = new AudioFileManager();

    /** Message ids whose audio is being downloaded. */
    private final Set<String> pendingDownloads = Collections.synchronizedSet(new HashSet<>());
    /** One lock per local file, so a file is downloaded once even when asked for twice. */
    private final ConcurrentHashMap<String, Object> fileLocks = new ConcurrentHashMap<>();
    private volatile boolean predefinedAudioChecked;

    private AudioFileManager() {
    }

    public static AudioFileManager getInstance() {
        return instance;
    }

    /**
     * The local audio file for a message id, e.g. "&lt;audio folder&gt;/X.m4a"; it may not exist.
     */
    public File getAudioFileName(String messageId) {
        return new File(MediaStorage.getAudioDir(), messageId + AUDIO_EXTENSION);
    }

    public boolean isDownloaded(Message message) {
        File file = localFile(message);
        return file != null && file.length() > 0;
    }

    /**
     * True while the message's audio is being downloaded.
     */
    public boolean isPending(ReceiverMessage message) {
        return pendingDownloads.contains(message.getMessageId());
    }

    /**
     * The message's audio file, downloaded first when it is not here yet (this blocks). Returns null
     * when the message has no audio or the download fails.
     */
    public File getAudioFile(Message message) {
        File file = localFile(message);
        if (file == null) {
            return null;
        }
        if (file.length() > 0) {
            return file;
        }
        Object lock = lockFor(file.getName());
        synchronized (lock) {
            if (file.length() > 0) {
                return file;
            }
            pendingDownloads.add(message.getMessageId());
            try {
                download(MediaUrls.getAudioFileBucketName(), file.getName(), file);
                return file;
            } catch (Exception e) {
                Timber.w(e, "Audio download failed for %s", message.getMessageId());
                return null;
            } finally {
                pendingDownloads.remove(message.getMessageId());
            }
        }
    }

    private Object lockFor(String fileName) {
        Object lock = fileLocks.get(fileName);
        if (lock == null) {
            Object created = new Object();
            lock = fileLocks.putIfAbsent(fileName, created);
            if (lock == null) {
                lock = created;
            }
        }
        return lock;
    }

    /**
     * Deletes the local audio of the message, if any.
     */
    public void deleteDownload(Message message) {
        File file = localFile(message);
        if (file != null && file.exists() && !file.delete()) {
            Timber.w("Could not delete %s", file);
        }
    }

    /**
     * A playable item for the message: its local file when downloaded, otherwise the object in the
     * bucket store. Does not block.
     */
    public AudioItem toAudioItem(Message message) {
        Uri uri;
        if (isDownloaded(message)) {
            uri = Uri.fromFile(localFile(message));
        } else {
            uri = Uri.parse(AppGlobals.serverEnv.getStorageEndpoint() + "/" + MediaUrls.getAudioFileBucketName()
                    + "/" + FilenameUtils.getName(message.getMediaUrl()));
        }
        AudioItemType type = message.isHeard() ? AudioItemType.HEARD_MESSAGE : AudioItemType.UNHEARD_MESSAGE;
        return new AudioItem(message, MediaSources.fromUri(uri), type);
    }

    /**
     * Same as toAudioItem.
     */
    public AudioItem getAudioItem(Message message) {
        return toAudioItem(message);
    }

    /**
     * Once per run, in the background: fetches the predefined audio that is not in the predefined
     * media folder yet. A failed run is tried again on the next call.
     */
    public void downloadPredefinedAudioIfNeeded() {
        if (predefinedAudioChecked) {
            return;
        }
        TaskRunner.runDownloadTask("downloadPredefinedAudio", this::downloadPredefinedAudio);
    }

    private synchronized void downloadPredefinedAudio() {
        if (predefinedAudioChecked) {
            return;
        }
        try {
            String bucket = MediaUrls.getAudioFileBucketName();
            File dir = MediaStorage.getPredefinedMediaDir();
            ObjectListing listing = S3Transfer.getClient().listObjects(new ListObjectsRequest().withBucketName(bucket).withPrefix(PREDEFINED_PREFIX));
            while (true) {
                for (S3ObjectSummary summary : listing.getObjectSummaries()) {
                    String name = FilenameUtils.getName(summary.getKey());
                    File file = new File(dir, name);
                    if (!TextUtils.isEmpty(name) && file.length() != summary.getSize()) {
                        download(bucket, summary.getKey(), file);
                    }
                }
                if (!listing.isTruncated()) {
                    break;
                }
                listing = S3Transfer.getClient().listNextBatchOfObjects(listing);
            }
            predefinedAudioChecked = true;
        } catch (Exception e) {
            Timber.w(e, "Predefined audio download failed");
        }
    }

    /**
     * The local file for the message's audio, or null when it has no media URL.
     */
    private File localFile(Message message) {
        if (message == null || TextUtils.isEmpty(message.getMediaUrl())) {
            return null;
        }
        return new File(MediaStorage.getAudioDir(), FilenameUtils.getName(message.getMediaUrl()));
    }

    /**
     * Writes the object to a temporary file beside target, then renames it, so target never holds
     * a partial download.
     */
    private void download(String bucket, String key, File target) throws IOException {
        File partial = new File(target.getParentFile(), target.getName() + ".part");
        try (InputStream in = S3Transfer.getObjectStream(bucket, key)) {
            FileUtils.copyInputStreamToFile(in, partial);
        }
        if (!partial.renameTo(target)) {
            FileUtils.deleteQuietly(partial);
            throw new IOException("Could not move the download to " + target);
        }
    }
}
