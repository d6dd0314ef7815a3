/*
 * Reads tags from an asset's byte range in doInBackground. onPostExecute then hands non-null
 * metadata to listener, or runs unreadableCallback when reading threw. The retriever and the
 * descriptor are freed on every exit from the try.
 */
package com.mivorio.dev781143.app1014554;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a local track's tags from its asset. When they can't be read, the unreadable callback
 * runs instead of the listener.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

    private final TrackMetadataListener listener;
    private final Runnable unreadableCallback;

    public AssetInfoTask(TrackMetadataListener listener, Runnable unreadableCallback) {
        this.listener = listener;
        this.unreadableCallback = unreadableCallback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read, and the call needs at least one.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The offset and length keep reading inside the asset's own bytes within the
            // descriptor's file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());

            return NetworkInfoTask.fromTags(retriever);
        } catch (RuntimeException e) {
            // This null is what sends onPostExecute to unreadableCallback instead of the listener.
            return null;
        } finally {
            NetworkInfoTask.release(retriever);

            try {
                // A close failure is only printed, so the metadata already returned still stands.
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected final void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            listener.onMetadataLoaded(metadata);
        } else {
            unreadableCallback.run();
        }
    }
}
