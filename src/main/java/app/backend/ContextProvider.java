/*
 * Hands out one of three values, chosen by kind, each built from the Context in the
 * InstanceHolder. Kind 0 gives a BackendContextFactory with a new WallClock and TimeSource. Kind 1
 * gives the package name. Any other kind gives an EventSchemaHelper built with its schema version
 * and the fixed name string.
 */
package app.backend;

import android.content.Context;

import persistence.EventSchemaHelper;

import time.WallClock;

import instances.InstanceHolder;

import providers.TimeSource;

import providing.ValueProvider;

public final class ContextProvider implements ValueProvider {
    public final int kind;

    public final InstanceHolder holder;

    public ContextProvider(InstanceHolder holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final Object get() {
        // The holder's instance is read on every call, not at construction, so it must hold a
        // Context by the time get runs.
        switch (this.kind) {
            case 0:
                return new BackendContextFactory((Context) this.holder.instance, new WallClock(), new TimeSource(28));
            case 1:
                String packageName = ((Context) this.holder.instance).getPackageName();
                if (packageName != null) {
                    return packageName;
                }
                // A null package name is rejected with an exception rather than returned.
                throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
            default:
                return new EventSchemaHelper((Context) this.holder.instance, EventSchemaHelper.SCHEMA_VERSION,
                        "com.google.android.datatransport.events");
        }
    }
}
