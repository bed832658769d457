package providers;

import android.content.Context;

import com.google.android.datatransport.cct.CctBackendFactory;

/**
 * Gives the factory of each backend name it knows: only "cct".
 */
public final class BackendFactoryLookup {
    public final Context context;
    public final int kind;

    public BackendFactoryLookup(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    public CctBackendFactory factoryFor(String name) {
        return "cct".equals(name) ? new CctBackendFactory() : null;
    }
}
