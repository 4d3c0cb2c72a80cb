package com.garvevik.annoying;

import android.os.AsyncTask;

/** (skeleton: to be completed) */
public class RemoteTrackInfoTask extends AsyncTask<String, Void, Void> implements TrackInfoLoader {
    RemoteTrackInfoTask(TrackInfoLocalCallback callback) { }
    @Override protected Void doInBackground(String... uris) { return null; }
}
