package com.belvotor.lagublackpinklengkap;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    final Audio482495 audio;

    TrackInfoFailure(Audio482495 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dismisses dialog 3, then shows a long toast (duration 1).
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
