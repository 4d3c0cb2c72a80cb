/*
 * Reads the player type saved by name, or STREAM when none is saved; an unknown name makes valueOf
 * throw.
 */
package com.garvevik.annoying;

import android.content.Context;

/** The user's audio player preferences. */
public class PodcastPreferences {
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
