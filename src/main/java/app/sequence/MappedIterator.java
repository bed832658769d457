/*
 * Walks the source sequence of a MappedIterable and applies its transform to each element as next
 * is called.
 */
package app.sequence;

import java.util.Iterator;

import markers.ReadOnlyMarker;
import sequencesupport.SourceSequenceIterator;

public final class MappedIterator implements Iterator, ReadOnlyMarker {

    public final Iterator inner;

    public final MappedIterable source;

    public MappedIterator(MappedIterable mappedIterable) {
        this.source = mappedIterable;
        this.inner = new SourceSequenceIterator(mappedIterable.sequence);
    }

    @Override
    public final boolean hasNext() {
        return inner.hasNext();
    }

    @Override
    public final Object next() {
        // The result is not cached, so iterating the same MappedIterable again runs the transform
        // on every element again.
        return source.transform.invoke(inner.next());
    }

    @Override
    public final void remove() {
        // Read-only: removal always throws.
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
