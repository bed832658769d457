package sequences;

/**
 * Base of app.base.SequenceBase; declares nothing of its own.
 */
public abstract class SequenceFunctions {
}
