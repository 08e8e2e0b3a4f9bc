/*
 * Bundles a scheduler, store and clock with a pending map that starts empty, under a log tag built
 * from the class name.
 */
package app.scheduling;

import java.util.HashMap;

import storage.Store;

import util.Clock;
import util.LogTags;

public final class DelayedWorkTracker {
    public static final String TAG = LogTags.tagOf("DelayedWorkTracker");
    public final Scheduler scheduler;
    public final Store store;
    public final Clock clock;

    public final HashMap pending = new HashMap();

    public DelayedWorkTracker(Scheduler scheduler, Store store, Clock clock) {
        this.scheduler = scheduler;
        this.store = store;
        this.clock = clock;
    }
}
