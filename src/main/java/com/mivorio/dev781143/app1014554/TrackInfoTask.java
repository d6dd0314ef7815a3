package com.mivorio.dev781143.app1014554;

import android.os.AsyncTask;

/**
 * Reads a track's information on a worker thread and hands it to its listener on the main thread.
 * A cancelled task hands nothing over.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
