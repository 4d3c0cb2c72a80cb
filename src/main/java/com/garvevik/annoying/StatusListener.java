package com.garvevik.annoying;

/** Told when an item of an audio cache map changes status; file is the item's uri. */
public interface StatusListener {
    void onStatusChanged(String file, CacheItem.CacheState status);
}
