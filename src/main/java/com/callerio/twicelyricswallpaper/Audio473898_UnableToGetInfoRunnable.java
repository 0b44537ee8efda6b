/*
 * Closes the track info progress dialog on the given Audio473898 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.callerio.twicelyricswallpaper;

import android.widget.Toast;

final class Audio473898_UnableToGetInfoRunnable implements Runnable {
    final Audio473898 audio;

    Audio473898_UnableToGetInfoRunnable(Audio473898 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio473894.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
