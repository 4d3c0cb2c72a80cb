package com.garvevik.annoying;

/** A running track info lookup, which the screen cancels. (skeleton: to be completed) */
public interface TrackInfoLoader {
    boolean cancel(boolean mayInterruptIfRunning);
}
