package com.belvotor.lagublackpinklengkap;

/**
 * Result of a TrackInfoTask, delivered on the main thread and never after the task was
 * cancelled. url is the address the task was run on (null for an asset).
 */
public interface MetadataTaskCallback {
    void onCompleted(String url, MediaTrack metadata);

    void onError(String url, Exception ex);
}
