package app.backend;

/**
 * A backend that a factory created for one BackendContext.
 */
public class Backend {
    public final BackendContext context;

    public Backend(BackendContext context) {
        this.context = context;
    }
}
