package com.garvevik.annoying;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

/** Shows a local or remote track's info once its metadata is read, or tells that it could not be. */
public class TrackInfoLocalCallback {
    private final Audio93777 activity;
    private final AudioItem item;

    TrackInfoLocalCallback(Audio93777 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /** Artist, album and year from a retriever that holds the track. */
    static String[] read(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    /**
     * Keeps in the item what the track's metadata holds (null when absent), then shows the info;
     * null info means the track could not be read.
     */
    void onTrackInfo(String[] info) {
        if (info == null) {
            onError();
            return;
        }
        if (info[0] != null) {
            item.artist = info[0];
        }
        if (info[1] != null) {
            item.album = info[1];
        }
        if (info[2] != null) {
            item.year = info[2];
        }
        activity.showTrackInfo(item, ShoutcastMetadata.empty());
    }

    void onError() {
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        new Handler(Looper.getMainLooper()).post(new TrackInfoErrorRunnable(activity, item));
    }
}
