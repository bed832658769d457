package time;

/**
 * The wall clock handed to each backend; nothing reads it yet.
 */
public final class WallClock {
}
