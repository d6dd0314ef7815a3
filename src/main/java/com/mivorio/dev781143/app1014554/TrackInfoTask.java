package com.mivorio.dev781143.app1014554;

import android.os.AsyncTask;

/**
 * Reads a track's information on a worker thread and hands it to the listener on the main thread.
 * A cancelled task hands nothing over.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

    public interface Listener {
        void onTrackInfo(StreamInfo info);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected final void onPostExecute(StreamInfo info) {
        listener.onTrackInfo(info);
    }
}
