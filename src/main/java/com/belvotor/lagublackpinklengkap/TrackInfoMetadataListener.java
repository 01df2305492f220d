/*
 * Callback that fills the track info fields of the given Audio482495 from a loaded TrackMetadata
 * plus the item's title and description, refreshes them, then shows the dialog with id 2 and logs
 * an analytics event.
 */
package com.belvotor.lagublackpinklengkap;

final class TrackInfoMetadataListener implements MetadataListener {
    final Audio482495 audio;
    final AudioItem item;

    TrackInfoMetadataListener(Audio482495 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // instead of being copied.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfo();
        this.audio.showingTrackInfo = true;
        // Here the dialog is prepared only after the fields are refreshed, the reverse of the
        // order in TrackInfoFallback.
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
