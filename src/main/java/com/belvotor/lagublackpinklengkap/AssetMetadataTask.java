package com.belvotor.lagublackpinklengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags (title, artist, album, year) of a track shipped in the APK's assets.
 * execute(afd); the descriptor is closed when done. The callback's url is null.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataTaskCallback callback) {
        super(callback);
    }

    @Override
    protected MediaTrack load(AssetFileDescriptor afd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return StreamMetadataTask.readTags(retriever);
        } finally {
            StreamMetadataTask.release(retriever);
            try {
                afd.close();
            } catch (Exception e) {
                // already closed
            }
        }
    }
}
