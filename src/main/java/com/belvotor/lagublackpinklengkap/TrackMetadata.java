package com.belvotor.lagublackpinklengkap;

/**
 * Tags read from a track (MediaMetadataRetriever on an asset or a stream). A missing tag is "".
 */
public class TrackMetadata {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
