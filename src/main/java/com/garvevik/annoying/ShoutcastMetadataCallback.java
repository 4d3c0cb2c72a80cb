package com.garvevik.annoying;

import android.os.Handler;
import android.os.Looper;

/** Shows a live item's info with its Shoutcast status, or remembers the uri whose status failed. */
public class ShoutcastMetadataCallback {
    private final Audio93777 activity;
    private final AudioItem item;

    ShoutcastMetadataCallback(Audio93777 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    void onMetadata(ShoutcastMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    /** The next lookup of this uri then shows the info at once, without the status. */
    void onError() {
        activity.lastFailedStatusUri = item.uri;
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        new Handler(Looper.getMainLooper()).post(new TrackInfoErrorRunnable(activity, item));
    }
}
