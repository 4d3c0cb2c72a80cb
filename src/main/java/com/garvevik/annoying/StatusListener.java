package com.garvevik.annoying;

/** (skeleton: to be completed) */
public interface StatusListener {
    void onStatusChanged(String file, CacheItem.CacheState status);
}
