/*
 * Anything that yields its items through a raw, untyped iterator.
 */
package app.sequence;

import java.util.Iterator;

public interface ItemSequence {
    Iterator iterator();
}
