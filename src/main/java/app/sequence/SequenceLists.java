/*
 * Copies an ItemSequence into a List, choosing the list type by how many elements the iterator
 * yields.
 */
package app.sequence;

import common.EmptyItemList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lists.ListHelpers;

public abstract class SequenceLists extends SequenceOperations {
    public static List toList(ItemSequence sequence) {
        Iterator iterator = sequence.iterator();
        // No elements returns the shared EmptyItemList, and exactly one returns listOf(next). Two
        // or more, e.g. a, b, c, fill a new ArrayList that starts with the already-taken a.
        if (!iterator.hasNext()) {
            return EmptyItemList.INSTANCE;
        }
        Object next = iterator.next();
        if (!iterator.hasNext()) {
            return ListHelpers.listOf(next);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(next);
        while (iterator.hasNext()) {
            arrayList.add(iterator.next());
        }
        return arrayList;
    }
}
