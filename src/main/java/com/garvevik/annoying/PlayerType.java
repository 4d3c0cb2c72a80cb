package com.garvevik.annoying;

/** How the audio player gets its tracks. */
public enum PlayerType {
    STREAM
}
