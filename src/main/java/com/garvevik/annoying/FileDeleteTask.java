package com.garvevik.annoying;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread, then tells its callback whether all of them went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback { void onDone(boolean deleted); }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDone(deleted);
    }
}
