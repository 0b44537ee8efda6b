package com.callerio.twicelyricswallpaper;

import android.widget.Toast;

final class Audio473886$19 implements Runnable
{
    final Audio473886 audio;

    Audio473886$19(Audio473886 audio)
    {
        this.audio = audio;
    }

    @Override

    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
