package com.zenmevik.gematakbirremix;

import android.os.AsyncTask;

/**
 * Common type of the tasks that load what the track info dialog shows: StreamInfoTask for a live
 * stream, UrlInfoTask and AssetInfoTask for the tags of other tracks. The screen runs one at a
 * time and cancels it with cancel(true) when the loading dialog goes away; a cancelled task
 * reports nothing.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
