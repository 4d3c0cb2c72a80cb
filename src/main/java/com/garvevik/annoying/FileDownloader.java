package com.garvevik.annoying;

import android.app.IntentService;
import android.content.Intent;

/** (skeleton: to be completed) */
public class FileDownloader extends IntentService {
    public FileDownloader() { super("FileDownloader"); }
    @Override protected void onHandleIntent(Intent intent) { }
}
