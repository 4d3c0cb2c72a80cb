package com.garvevik.annoying;

/** (skeleton: to be completed) */
public class AudioCacheMap {
    interface DeleteListener { void onDeleted(String uri, String path, boolean deleted); }
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    StatusListener statusListener;
    DeleteListener deleteListener;
    AudioCacheMap(int capacity, DeleteListener deleteListener) { this.deleteListener = deleteListener; }
    String getCacheDir() { return ""; }
    CacheItem getItem(String uri) { return CacheItem.empty(); }
    boolean hasItem(String uri) { return false; }
    boolean isCached(String uri) { return false; }
    String getItemPath(String uri) { return ""; }
    String getItemTempPath(String uri) { return ""; }
    CacheItem.CacheState getState(String uri) { return CacheItem.CacheState.NONE; }
    void setStatus(String uri, CacheItem.CacheState status) { }
    void setPath(String uri, String path) { }
    void setProgress(String uri, int progress) { }
    void setProgressStatus(String uri, int progress, CacheItem.CacheState status) { }
    void setFlag(String uri, boolean flag) { }
    String generateTempPath(String uri) { return ""; }
    void absorb(AudioCacheMap other) { }
}
