package com.mp3.master.kicau.burung.lengkap;

import android.os.AsyncTask;

/**
 * Common base of the track info lookups. Cancelling a task suppresses its callback.
 */
abstract class ItemTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
