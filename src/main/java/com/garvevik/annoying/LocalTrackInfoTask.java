package com.garvevik.annoying;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

/** (skeleton: to be completed) */
public class LocalTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, Void> implements TrackInfoLoader {
    LocalTrackInfoTask(TrackInfoLocalCallback callback) { }
    @Override protected Void doInBackground(AssetFileDescriptor... files) { return null; }
}
