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
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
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
        if (info != null) {
            callback.onTrackInfo(info[0], info[1], info[2]);
        }
        else {
            callback.onError();
        }
    }
}
