package com.garvevik.annoying;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The audio cache: items by uri, at most capacity of them, the eldest evicted with its file. */
public class AudioCacheMap {
    /** Told of each evicted item's file; deleted is false when the file could not be deleted. */
    interface DeleteListener { void onDeleted(String uri, String path, boolean deleted); }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final int capacity;
    /** Services read and change it on their own threads, so every access locks the map. */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) {
                return false;
            }
            deleteFile(eldest.getKey(), eldest.getValue().filePath);
            return true;
        }
    };

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The app's cache folder on external storage. */
    String getCacheDir() {
        File storage = Environment.getExternalStorageDirectory();
        return new File(storage, "Android/data/com.garvevik.annoying/cache").getPath();
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /** Whether the item's file is in the cache, as its flag tells. */
    synchronized boolean isCached(String uri) {
        return getItem(uri).flagged;
    }

    synchronized String getItemPath(String uri) {
        return getItem(uri).filePath;
    }

    /** The file a download of the item is being written to, or "" while none is queued or running. */
    synchronized String getItemTempPath(String uri) {
        CacheItem item = getItem(uri);
        boolean downloading = item.status == CacheItem.CacheState.QUEUED
                || item.status == CacheItem.CacheState.DOWNLOADING;
        return downloading ? item.filePath : "";
    }

    synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).status;
    }

    synchronized void setStatus(String uri, CacheItem.CacheState status) {
        setProgressStatus(uri, item(uri).progress, status);
    }

    synchronized void setPath(String uri, String path) {
        item(uri).filePath = path;
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /** Only a status that differs from the item's is passed on to statusListener. */
    synchronized void setProgressStatus(String uri, int progress, CacheItem.CacheState status) {
        CacheItem item = item(uri);
        item.progress = progress;
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    synchronized void setFlag(String uri, boolean flag) {
        item(uri).flagged = flag;
    }

    /** A new file name in the cache folder for a download of uri, with the uri's extension. */
    String generateTempPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return new File(getCacheDir(), UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : "")).getPath();
    }

    /** Takes in the other map's items; where both hold a uri, the other's item wins. */
    void absorb(AudioCacheMap other) {
        Map<String, CacheItem> taken;
        synchronized (other) {
            taken = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(taken);
        }
    }

    /** Writes the items to the file as JSON. */
    void write(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("status", item.status.name())
                        .put("path", item.filePath).put("progress", item.progress).put("flagged", item.flagged));
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads a map that write wrote, with the service's capacity and no listeners. */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        JSONArray array = new JSONObject(text).getJSONArray("items");
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.status = CacheItem.CacheState.valueOf(entry.getString("status"));
            item.filePath = entry.getString("path");
            item.progress = entry.getInt("progress");
            item.flagged = entry.getBoolean("flagged");
            map.items.put(entry.getString("uri"), item);
        }
        return map;
    }

    /** The item of uri, added if missing. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void deleteFile(String uri, String path) {
        File file = new File(path);
        if (path.length() > 0 && file.exists()) {
            boolean deleted = file.delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(uri, path, deleted);
            }
        }
    }
}
