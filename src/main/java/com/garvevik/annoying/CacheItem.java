package com.garvevik.annoying;

/** (skeleton: to be completed) */
public class CacheItem {
    enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }
    boolean flagged;
    CacheState status = CacheState.NONE;
    String filePath;
    static CacheItem empty() { return new CacheItem(); }
}
