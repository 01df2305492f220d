package com.belvotor.lagublackpinklengkap;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of a non-live track that is not an asset: an
 * http(s) stream or file URL, or a local file. execute(uri); the callback gets the uri back.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

    public StreamMetadataTask(MetadataTaskCallback callback) {
        super(callback);
    }

    @Override
    protected MediaTrack load(String uri) throws Exception {
        url = uri;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("/")) {
                retriever.setDataSource(uri);
            } else if (uri.startsWith("file://")) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            return readTags(retriever);
        } finally {
            release(retriever);
        }
    }

    static MediaTrack readTags(MediaMetadataRetriever retriever) {
        MediaTrack track = new MediaTrack();
        track.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        track.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        track.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        track.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return track;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing left to free
        }
    }
}
