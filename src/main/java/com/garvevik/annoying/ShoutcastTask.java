package com.garvevik.annoying;

import android.os.AsyncTask;

/** (skeleton: to be completed) */
public class ShoutcastTask extends AsyncTask<String, Void, Void> implements TrackInfoLoader {
    ShoutcastTask(ShoutcastMetadataCallback callback) { }
    @Override protected Void doInBackground(String... uris) { return null; }
}
