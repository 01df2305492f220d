/*
 * Runnable that fills the track info fields of the given Audio482495 from the item alone, leaving
 * artist, album, year and shoutcast empty, then shows the dialog with id 2 and logs an event
 * labelled as an error.
 */
package com.belvotor.lagublackpinklengkap;

final class TrackInfoFallback implements Runnable {
    final Audio482495 audio;
    final AudioItem item;

    TrackInfoFallback(Audio482495 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Runs only after every field is set, so the refresh sees the item's title and description
        // with empty metadata fields.
        this.audio.refreshTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
