package com.belvotor.lagublackpinklengkap;

/**
 * Receives the tags of a non-live track (TrackInfoMetadataListener shows them in the track info dialog).
 * The metadata may be null when nothing could be read.
 */
public interface MetadataListener {
    void onMetadataLoaded(TrackMetadata metadata);
}
