package ai.pop.talk.customglide;

import ai.pop.talk.utils.S3Transfer;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.IOException;
import java.io.InputStream;

import logging.core.Logger2;

/**
 * Lets Glide load a DownloadKey: the object's bytes are streamed from the bucket store through
 * S3Transfer on Glide's source executor, then decoded by Glide like any other image stream.
 */
public class DownloadKeyLoader implements ModelLoader<DownloadKey, InputStream> {

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull DownloadKey model, int width, int height,
                                               @NonNull Options options) {
        return new LoadData<>(new ObjectKey(model), new Fetcher(model));
    }

    /**
     * Keys without a file name or bucket (no picture set) are not loadable and fail at once.
     */
    @Override
    public boolean handles(@NonNull DownloadKey model) {
        return !TextUtils.isEmpty(model.getFileName()) && !TextUtils.isEmpty(model.getBucket());
    }

    public static class Factory implements ModelLoaderFactory<DownloadKey, InputStream> {
        @NonNull
        @Override
        public ModelLoader<DownloadKey, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new DownloadKeyLoader();
        }

        @Override
        public void teardown() {
        }
    }

    private static class Fetcher implements DataFetcher<InputStream> {
        private final DownloadKey key;
        private InputStream stream;

        Fetcher(DownloadKey key) {
            this.key = key;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            try {
                stream = S3Transfer.getObjectStream(key.getBucket(), key.getFileName());
                callback.onDataReady(stream);
            } catch (RuntimeException e) {
                Logger2.debug("Cannot download %s: %s", key, e.getMessage());
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // nothing left to release
                }
            }
        }

        @Override
        public void cancel() {
            // The download is a single blocking call; Glide drops its result when cancelled.
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.REMOTE;
        }
    }
}
