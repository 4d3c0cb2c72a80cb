package com.garvevik.annoying;

import android.os.Environment;

/** When tracks may be downloaded into the audio cache, which lives on external storage. */
public class DownloadPolicy {
    /**
     * Downloads are allowed while external storage is mounted for writing. Asked before each
     * download or delete of a cached file.
     */
    static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
