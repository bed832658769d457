/*
 * Builds one Backend per name on first request and caches it. backendFor asks the factory lookup
 * for a factory for the name. It builds the backend from a BackendContext made from the shared
 * BackendContextFactory's context, wall clock and time source. It stores the result, so later
 * calls with the same name return the same instance.
 */
package app.backend;

import providers.BackendFactoryLookup;

import android.content.Context;

import com.google.android.datatransport.cct.CctBackendFactory;

import java.util.HashMap;

public final class BackendRegistry {

    public final BackendFactoryLookup factories;

    public final BackendContextFactory config;

    public final HashMap backends = new HashMap();

    public BackendRegistry(Context context, BackendContextFactory contextFactory) {
        this.factories = new BackendFactoryLookup(context, 7);
        this.config = contextFactory;
    }

    /**
     * Synchronized so two threads asking for the same new name cannot both create and store a
     * backend. A name with no factory returns null and is not cached, so it is looked up again on
     * the next call.
     */
    public final synchronized Backend backendFor(String name) {
        if (this.backends.containsKey(name)) {
            return (Backend) this.backends.get(name);
        }
        CctBackendFactory cctBackendFactory = this.factories.factoryFor(name);
        if (cctBackendFactory == null) {
            return null;
        }
        BackendContextFactory contextFactory = this.config;
        Backend backend = cctBackendFactory.create(new BackendContext(contextFactory.context, contextFactory.wallClock, contextFactory.timeSource, name));
        this.backends.put(name, backend);
        return backend;
    }
}
