/*
 * Holds the app context, wall clock and time source that each backend context is built from.
 * LibraryTest checks that a created backend gets these same instances.
 */
package app.backend;

import android.content.Context;

import providers.TimeSource;
import time.WallClock;

public final class BackendContextFactory {
    public final Context context;
    public final WallClock wallClock;
    public final TimeSource timeSource;

    public BackendContextFactory(Context context, WallClock wallClock, TimeSource timeSource) {
        this.context = context;
        this.wallClock = wallClock;
        this.timeSource = timeSource;
    }
}
