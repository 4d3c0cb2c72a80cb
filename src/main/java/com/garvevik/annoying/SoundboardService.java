package com.garvevik.annoying;

/** The audio service of the soundboard screens, with its own action names. */
public class SoundboardService extends AudioService {
    @Override
    protected String getActionPrefix() {
        return "com.garvevik.annoying.soundboard.action.";
    }
}
