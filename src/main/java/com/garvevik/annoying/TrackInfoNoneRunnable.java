package com.garvevik.annoying;

/** (skeleton: to be completed) */
public class TrackInfoNoneRunnable implements Runnable {
    TrackInfoNoneRunnable(Audio93777 activity) { }
    @Override public void run() { }
}
