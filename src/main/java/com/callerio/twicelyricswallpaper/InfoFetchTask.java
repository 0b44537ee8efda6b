package com.callerio.twicelyricswallpaper;

import android.os.AsyncTask;

/**
 * A background fetch of a track's info for the track info dialog; the screen keeps the running
 * one so that it can cancel it.
 */
abstract class InfoFetchTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
