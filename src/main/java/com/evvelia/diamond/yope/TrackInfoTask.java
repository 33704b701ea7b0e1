package com.evvelia.diamond.yope;

import android.os.AsyncTask;

/**
 * A fetch of what is known of a track, run in the background for the track info dialog.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
