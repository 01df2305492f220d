package com.belvotor.lagublackpinklengkap;

final class LiveTrackInfoListener implements TrackResolver.Listener {
    final Audio482495 audio;
    final AudioItem item;

    LiveTrackInfoListener(Audio482495 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(MediaTrack item) {
        this.audio.showTrackInfo(this.item, item);
    }

    @Override
    public final void onTrackError(String url, int code) {
        // Only codes -3 and -1 record the URL. Any other error code leaves lastValidatedUrl as it
        // was.
        if (code == -3 || code == -1) {
            this.audio.lastValidatedUrl = url;
        }

    }
}
