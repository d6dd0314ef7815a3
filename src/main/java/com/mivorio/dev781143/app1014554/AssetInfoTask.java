package com.mivorio.dev781143.app1014554;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a local track's tags from its asset: the song's title and the bitrate.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());

            return NetworkInfoTask.fromTags(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            NetworkInfoTask.release(retriever);

            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
