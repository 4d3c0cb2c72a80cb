package com.garvevik.annoying;

/** (skeleton: to be completed) */
public class TrackInfoLocalCallback {
    TrackInfoLocalCallback(Audio93777 activity, AudioItem item) { }
}
