/*
 * Lets Glide load an ImageModel, a wrapper around a file path, as a Bitmap. The factory builds a
 * loader that accepts every ImageModel and pairs a cache key made from the path with a
 * FrameFetcher. The fetcher decodes one frame of the video with MediaMetadataRetriever and reports
 * it, or the failure, through Glide's callback.
 */
package app.dratelor;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.IOException;

/**
 * Glide model loaders of the app, registered by GlideAppModule.
 */
public class ModelLoaders {

    /** A video file; ImageLoader.load(new ImageModel(path)) shows its frame. */
    public static class ImageModel {
        final String path;

        public ImageModel(String path) {
            this.path = path;
        }
    }

    public static class ImageLoaderFactory implements ModelLoaderFactory<ImageModel, Bitmap> {

        @NonNull
        @Override
        public ModelLoader<ImageModel, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new ModelLoader<ImageModel, Bitmap>() {
                @Override
                public LoadData<Bitmap> buildLoadData(@NonNull ImageModel model, int width, int height, @NonNull Options options) {
                    return new LoadData<>(new ObjectKey(model.path), new FrameFetcher(model.path));
                }

                @Override
                public boolean handles(@NonNull ImageModel model) {
                    // Claims every model, so no ImageModel falls through to another loader.
                    return true;
                }
            };
        }

        @Override
        public void teardown() {
        }
    }

    private static class FrameFetcher implements DataFetcher<Bitmap> {
        private final String path;

        FrameFetcher(String path) {
            this.path = path;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Bitmap> callback) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                // With no time given, the retriever picks the frame itself. A null result is
                // reported as a failure rather than passed on.
                Bitmap frame = retriever.getFrameAtTime();
                if (frame != null) {
                    callback.onDataReady(frame);
                } else {
                    callback.onLoadFailed(new IOException("No frame in " + path));
                }
            } catch (Exception e) {
                callback.onLoadFailed(e);
            } finally {
                // Released in finally so the retriever is freed after success, failure and
                // exception alike. The callback has already been told by then.
                MediaRetrieverUtil.release(retriever);
            }
        }

        @Override
        public void cleanup() {
        }

        /**
         * Nothing to clean up or cancel, because loadData finishes all its work before it returns.
         */
        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<Bitmap> getDataClass() {
            return Bitmap.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            // LOCAL tells Glide that the data came from the device, not from the network or one of
            // its caches.
            return DataSource.LOCAL;
        }
    }
}
