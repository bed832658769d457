/*
 * Abstract base that adds no members to SequenceFunctions.
 */
package app.base;

import sequences.SequenceFunctions;

public abstract class SequenceBase extends SequenceFunctions {
}
