package app.sequence;

/**
 * Base of SequenceLists; declares nothing of its own.
 */
public abstract class SequenceOperations {
}
