/*
 * Runnable that removes dialog 3 from the given Audio482495 and then shows the
 * unable_to_get_track_info message as a long toast.
 */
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
        // Dismisses dialog 3, then shows a long toast.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
