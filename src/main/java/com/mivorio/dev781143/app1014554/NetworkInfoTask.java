package com.mivorio.dev781143.app1014554;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags from its URL: the song's title and the bitrate.
 */
public class NetworkInfoTask extends TrackInfoTask<String> {

    public NetworkInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());

            return fromTags(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            release(retriever);
        }
    }

    /**
     * A file without a title or bitrate tag gives StreamInfo.empty().
     */
    static StreamInfo fromTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

        if ((title == null) && (bitrate == null)) {
            return StreamInfo.empty();
        }

        // The tag gives bits per second.
        int kbps = (bitrate != null) ? Integer.parseInt(bitrate) / 1000 : 0;

        return new StreamInfo(title, 0, 0, 0, 0, 0, kbps);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
