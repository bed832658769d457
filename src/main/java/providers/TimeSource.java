package providers;

/**
 * The time source handed to each backend; nothing reads it yet.
 */
public final class TimeSource {
    public final int kind;

    public TimeSource(int kind) {
        this.kind = kind;
    }
}
