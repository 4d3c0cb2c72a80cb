package com.garvevik.annoying;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/** Reads a remote track's artist, album and year from its uri off the main thread. */
public class RemoteTrackInfoTask extends AsyncTask<String, Void, String[]> implements TrackInfoLoader {
    private final TrackInfoLocalCallback callback;

    RemoteTrackInfoTask(TrackInfoLocalCallback callback) {
        this.callback = callback;
    }

    /** Artist, album and year, or null when the track cannot be read. */
    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackInfoLocalCallback.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] info) {
        callback.onTrackInfo(info);
    }
}
