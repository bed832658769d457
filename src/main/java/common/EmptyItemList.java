package common;

import java.util.AbstractList;
import java.util.RandomAccess;

import markers.ReadOnlyMarker;

/**
 * The one shared empty list. It is read-only: AbstractList refuses every change.
 */
public final class EmptyItemList extends AbstractList implements RandomAccess, ReadOnlyMarker {
    public static final EmptyItemList INSTANCE = new EmptyItemList();

    private EmptyItemList() {}

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index);
    }

    @Override
    public int size() {
        return 0;
    }
}
