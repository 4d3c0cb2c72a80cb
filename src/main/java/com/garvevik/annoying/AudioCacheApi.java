package com.garvevik.annoying;

/** What the audio cache offers its clients: the state and file of each item, by uri. */
public interface AudioCacheApi {
    String getCachePath();
    CacheItem getItem(String uri);
    boolean hasItem(String uri);
    boolean isCached(String uri);
    boolean deleteItem(String uri);
    String getItemPath(String uri);
    String getItemTempPath(String uri);
    void setItemStatus(String uri, CacheItem.CacheState status);
    void setItemProgress(String uri, int progress);
    void setItemProgressStatus(String uri, int progress, CacheItem.CacheState status);
    void setItemFlag(String uri, boolean flag);
}
