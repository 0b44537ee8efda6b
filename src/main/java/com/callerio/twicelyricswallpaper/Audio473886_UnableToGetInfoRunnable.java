/*
 * Closes the track info progress dialog and tells the user, with a long toast, that the track info
 * could not be fetched.
 */
package com.callerio.twicelyricswallpaper;

import android.widget.Toast;

final class Audio473886_UnableToGetInfoRunnable implements Runnable
{
    final Audio473886 audio;

    Audio473886_UnableToGetInfoRunnable(Audio473886 audio)
    {
        this.audio = audio;
    }

    @Override

    public final void run()
    {
        audio.removeDialog(Audio473894.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
