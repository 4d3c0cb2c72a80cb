package com.garvevik.annoying;

/** A running track info lookup, which the screen cancels. */
public interface TrackInfoLoader {
    boolean cancel(boolean mayInterruptIfRunning);
}
