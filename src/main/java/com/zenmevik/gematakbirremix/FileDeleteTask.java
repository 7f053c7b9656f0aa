/*
 * Deletes one or more files on the AsyncTask background thread and hands a single success flag to
 * an optional callback on the main thread.
 */
package com.zenmevik.gematakbirremix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then reports the result on the main thread.
 * Run with {@code execute(path)}.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    /**
     * Receives the result of the deletion on the main thread.
     */
    interface DeleteCallback
    {
        void onResult(boolean success);
    }

    /**
     * May be null; then the result is dropped.
     */
    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Deletes every given path. The result is true only if each file was deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Starts false when no paths are given, so an empty call reports failure. Example: two
        // paths, the first deleted and the second missing, give true & false = false.
        boolean success = paths.length > 0;
        for (String path : paths)
        {
            // &= does not short-circuit, so every file is still deleted after an earlier one
            // fails.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null)
        {
            callback.onResult(success);
        }
    }
}
