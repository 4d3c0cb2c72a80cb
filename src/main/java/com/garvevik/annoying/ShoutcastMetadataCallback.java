package com.garvevik.annoying;

/** (skeleton: to be completed) */
public class ShoutcastMetadataCallback {
    ShoutcastMetadataCallback(Audio93777 activity, AudioItem item) { }
}
