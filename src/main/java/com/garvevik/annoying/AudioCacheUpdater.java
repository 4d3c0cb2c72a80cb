package com.garvevik.annoying;

import android.app.IntentService;
import android.content.Intent;

/** (skeleton: to be completed) */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }
    @Override protected void onHandleIntent(Intent intent) { }
}
