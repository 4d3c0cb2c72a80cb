package com.garvevik.annoying;

/** (skeleton: to be completed) */
public class DownloadPolicy {
    static boolean isAllowed() { return true; }
    static boolean canDownload() { return true; }
}
