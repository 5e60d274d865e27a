package com.dorvezo.greeicyjuanes.minifalda;

import android.os.AsyncTask;

/**
 * Base of the track info lookups. A screen keeps the running one so that it can cancel it when
 * the progress dialog is cancelled or the screen goes away.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
