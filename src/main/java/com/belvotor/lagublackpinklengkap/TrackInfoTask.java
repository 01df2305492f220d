package com.belvotor.lagublackpinklengkap;

import android.os.AsyncTask;

/**
 * Common type of the track info jobs (ShoutcastMetadataTask, AssetMetadataTask,
 * StreamMetadataTask). The work runs on a background thread; the result or the error goes to the
 * callback on the main thread, unless the task was cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, MediaTrack> {
    private final MetadataTaskCallback callback;
    /** The address the task reads; set by load(), handed back to the callback. */
    protected volatile String url;
    private Exception error;

    protected TrackInfoTask(MetadataTaskCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads the metadata of the first parameter. Runs on the background thread.
     */
    protected abstract MediaTrack load(P param) throws Exception;

    @Override
    @SafeVarargs
    protected final MediaTrack doInBackground(P... params) {
        try {
            if (params == null || params.length == 0 || params[0] == null) {
                throw new IllegalArgumentException("Nothing to read");
            }
            return load(params[0]);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(MediaTrack result) {
        if (isCancelled() || callback == null) return;
        if (error != null) {
            callback.onError(url, error);
        } else {
            callback.onCompleted(url, result);
        }
    }
}
