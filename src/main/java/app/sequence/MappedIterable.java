/*
 * Lazy mapped view of a SourceSequence: nothing is transformed until iteration, and each iterator
 * call returns a new MappedIterator over the source.
 */
package app.sequence;

import common.Transform;

import java.util.Iterator;

import sequencesupport.SourceSequence;

public final class MappedIterable implements ItemSequence {

    public final SourceSequence sequence;

    public final Transform transform;

    public MappedIterable(SourceSequence sequence, Transform transform) {
        this.sequence = sequence;
        this.transform = transform;
    }

    @Override
    public final Iterator iterator() {
        return new MappedIterator(this);
    }
}
