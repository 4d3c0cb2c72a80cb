package com.garvevik.annoying;

import android.app.IntentService;
import android.content.Intent;

/** (skeleton: to be completed) */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() { super("AudioCacheLoader"); }
    @Override protected void onHandleIntent(Intent intent) { }
}
