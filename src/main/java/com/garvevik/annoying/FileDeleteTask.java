package com.garvevik.annoying;

import android.os.AsyncTask;

/** (skeleton: to be completed) */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback { void onDone(boolean deleted); }
    FileDeleteTask(Callback callback) { }
    @Override protected Boolean doInBackground(String... paths) { return false; }
}
