package app.backend;

import android.content.Context;

import providers.TimeSource;
import time.WallClock;

/**
 * What a backend is created from: the app context, the clocks and the backend's name.
 */
public final class BackendContext {
    public final Context context;
    public final WallClock wallClock;
    public final TimeSource timeSource;
    public final String name;

    public BackendContext(Context context, WallClock wallClock, TimeSource timeSource, String name) {
        this.context = context;
        this.wallClock = wallClock;
        this.timeSource = timeSource;
        this.name = name;
    }
}
