package com.belvotor.lagublackpinklengkap;

/**
 * Track info result. A live stream fills the listener fields from the server's 7.html page and
 * puts the song now playing in title; a track read with MediaMetadataRetriever fills the
 * TrackMetadata tags and leaves the listener fields at 0.
 */
public class MediaTrack extends TrackMetadata {
    private static final MediaTrack EMPTY = new MediaTrack();

    /** 1 when the stream's source is connected, 0 otherwise. */
    public int online;
    public int currentListeners;
    /** Unique listeners. */
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    /**
     * The title of the song now playing (or the track's title tag), never null.
     */
    public String getDescription() {
        return title != null ? title : "";
    }

    /**
     * The shared "no info" instance; callers compare with it by reference.
     */
    public static MediaTrack empty() {
        return EMPTY;
    }
}
