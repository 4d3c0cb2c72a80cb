package com.garvevik.annoying;

/** (skeleton: to be completed) */
public class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Audio93777 activity, AudioItem item) { }
    @Override public void run() { }
}
