package com.garvevik.annoying;

import android.app.IntentService;
import android.content.Intent;

/** (skeleton: to be completed) */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() { super("AudioCacheSaver"); }
    @Override protected void onHandleIntent(Intent intent) { }
}
