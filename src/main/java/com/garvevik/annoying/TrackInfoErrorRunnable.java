package com.garvevik.annoying;

import android.widget.Toast;

/** Closes the progress dialog and tells that the track's info could not be read. */
public class TrackInfoErrorRunnable implements Runnable {
    private final Audio93777 activity;
    private final AudioItem item;

    TrackInfoErrorRunnable(Audio93777 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio93777.PROGRESS_DIALOG);
        Toast.makeText(activity, activity.getString(R.string.error_could_not_get_track_info, item.title),
                Toast.LENGTH_LONG).show();
    }
}
