package com.garvevik.annoying;

/** Closes the progress dialog when there is no track to look up. */
public class TrackInfoNoneRunnable implements Runnable {
    private final Audio93777 activity;

    TrackInfoNoneRunnable(Audio93777 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio93777.PROGRESS_DIALOG);
    }
}
