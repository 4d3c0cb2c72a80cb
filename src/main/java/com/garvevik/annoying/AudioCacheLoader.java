/*
 * Reads the JSON cache file named by the intent's FILENAME extra from the app's private files and
 * registers the parsed map with AudioCacheService under that same name. It reports the outcome as
 * a local broadcast whose action ends in LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. The
 * MERGE_AND_DELETE flag is passed through unchanged for the receiver to act on.
 */
package com.garvevik.annoying;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/** Reads a cache file of the app's files into a map registered under the file's name. */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.garvevik.annoying.extra.";

    /** Set when the service is stopped from outside while loading. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        File file = getFileStreamPath(filename);
        String result;
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.read(file);
                // The check comes after the read, so a stop during parsing discards the map
                // instead of registering it.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        // The outcome is built into the action name, so a receiver registers only for the results
        // it handles, and the filename tells it which load finished.
        Intent done = new Intent("com.garvevik.annoying.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    @Override
    public void onDestroy() {
        // Runs on the main thread while onHandleIntent runs on the worker thread, which is why the
        // flag is volatile.
        cancelled = true;
        super.onDestroy();
    }
}
