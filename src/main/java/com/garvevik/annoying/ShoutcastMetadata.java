package com.garvevik.annoying;

/** (skeleton: to be completed) */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();
    int online, currentListeners, totalListeners, peakListeners, maxListeners, bitrate;
    static ShoutcastMetadata empty() { return EMPTY; }
    String getName() { return ""; }
}
