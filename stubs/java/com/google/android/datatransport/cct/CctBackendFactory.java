package com.google.android.datatransport.cct;

import app.backend.Backend;
import app.backend.BackendContext;

/**
 * Stand-in for the transport library's CCT backend factory, whose real types don't fit the
 * app's calls: it creates a Backend for the context it is given.
 */
public class CctBackendFactory {
    public Backend create(BackendContext context) {
        return new Backend(context);
    }
}
