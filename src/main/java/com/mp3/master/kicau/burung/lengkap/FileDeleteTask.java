/*
 * Runs one deletion per execute() and hands its boolean to an optional callback.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports File.delete()'s result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean ok);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; false covers a missing file as well as one that could not be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null) callback.onComplete(ok);
    }
}
