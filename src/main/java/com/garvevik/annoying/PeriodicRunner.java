package com.garvevik.annoying;

/** A task that a screen runs again and again while it is scheduled. */
public class PeriodicRunner {
    final Runnable task;

    PeriodicRunner(Runnable task) {
        this.task = task;
    }
}
