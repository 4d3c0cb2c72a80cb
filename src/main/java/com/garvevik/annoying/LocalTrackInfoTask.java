package com.garvevik.annoying;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads a bundled track's artist, album and year off the main thread. */
public class LocalTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, String[]> implements TrackInfoLoader {
    private final TrackInfoLocalCallback callback;

    LocalTrackInfoTask(TrackInfoLocalCallback callback) {
        this.callback = callback;
    }

    /** Artist, album and year, or null when the file cannot be read. */
    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return TrackInfoLocalCallback.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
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
