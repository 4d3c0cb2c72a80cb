package com.garvevik.annoying;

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

    /** Keeps in the item what the track's metadata holds (null when absent), then shows the info. */
    void onTrackInfo(String artist, String album, String year) {
        if (artist != null) {
            item.artist = artist;
        }
        if (album != null) {
            item.album = album;
        }
        if (year != null) {
            item.year = year;
        }
        activity.showTrackInfo(item, ShoutcastMetadata.empty());
    }

    void onError() {
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        new Handler(Looper.getMainLooper()).post(new TrackInfoErrorRunnable(activity, item));
    }
}
