/*
 * Iterates over a SourceSequence's list in order by index. It reads the list directly and makes no
 * copy of it.
 */
package sequencesupport;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class SourceSequenceIterator implements Iterator {
    public final SourceSequence sequence;
    private int index;

    public SourceSequenceIterator(SourceSequence sequence) {
        this.sequence = sequence;
    }

    @Override
    public final boolean hasNext() {
        // The size is read again on every call. remove is left to Iterator's default, which
        // throws.
        return index < sequence.items.size();
    }

    @Override
    public final Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        return sequence.items.get(index++);
    }
}
