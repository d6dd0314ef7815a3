/*
 * Loads the artist, album and year tags of a remote track away from the caller and reports them
 * when done. doInBackground opens the URL with a MediaMetadataRetriever, builds the result through
 * fromTags and releases the retriever in every case. onPostExecute then sends a non-null result to
 * the listener and null to the failure callback.
 */
package com.mivorio.dev781143.app1014554;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags from its URL. When the fetch fails, the failure callback runs
 * instead of the listener.
 */
public class NetworkInfoTask extends TrackInfoTask<String, TrackMetadata> {

    private final TrackMetadataListener listener;
    private final Runnable failureCallback;

    public NetworkInfoTask(TrackMetadataListener listener, Runnable failureCallback) {
        this.listener = listener;
        this.failureCallback = failureCallback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // Only the first URL is read, so at least one must be passed; the empty map adds no
            // request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());

            return fromTags(retriever);
        } catch (RuntimeException e) {
            // A failed open or read surfaces as a RuntimeException, and this null is what makes
            // onPostExecute run the failure callback.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected final void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            listener.onMetadataLoaded(metadata);
        } else {
            failureCallback.run();
        }
    }

    static TrackMetadata fromTags(MediaMetadataRetriever retriever) {
        // A tag the file lacks comes back as null and is passed on as null.
        return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
