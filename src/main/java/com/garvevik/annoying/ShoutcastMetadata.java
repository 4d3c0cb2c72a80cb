package com.garvevik.annoying;

import java.util.Locale;

/** A Shoutcast server's status, read from its 7.html page, and the station name its stream announces. */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();
    int online, currentListeners, totalListeners, peakListeners, maxListeners, bitrate;
    String name = "";

    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    String getName() {
        return name;
    }

    /**
     * Reads a 7.html page, whose body is "current,status,peak,max,unique,bitrate,song title", e.g.
     * "12,1,40,100,35,128,Artist - Song" (the song title may hold commas and is not kept). A page
     * without a body tag is read whole. Null when the first six values are not all numbers.
     */
    static ShoutcastMetadata parse(String html) {
        String body = html;
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");
        if (start >= 0) {
            start = lower.indexOf('>', start) + 1;
            int end = lower.indexOf("</body", start);
            body = html.substring(start, end >= 0 ? end : html.length());
        }
        String[] values = body.trim().split(",", 7);
        if (values.length < 6) {
            return null;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.online = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.totalListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return metadata;
    }
}
