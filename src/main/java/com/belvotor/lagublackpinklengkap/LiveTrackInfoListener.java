package com.belvotor.lagublackpinklengkap;

final class LiveTrackInfoListener implements TrackResolver.Listener {
    final Audio482495 audio;
    final AudioItem item;

    LiveTrackInfoListener(Audio482495 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(MediaTrack metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onTrackError(String url, int code) {
        // Only ERROR_BAD_FORMAT and ERROR_BAD_URL record the URL. Any other error code leaves
        // lastBad7HtmlUrl as it was.
        if (code == TrackResolver.ERROR_BAD_FORMAT || code == TrackResolver.ERROR_BAD_URL) {
            this.audio.lastBad7HtmlUrl = url;
        }

    }
}
