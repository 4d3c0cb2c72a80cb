package com.garvevik.annoying;

/** One entry of the audio cache: its file, its progress and what is being done with it. */
public class CacheItem {
    enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /** Set while the item's file is in the cache. */
    boolean flagged;
    CacheState status = CacheState.NONE;
    String filePath = "";
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
