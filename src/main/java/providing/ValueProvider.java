/*
 * Supplies one untyped value each time get is called.
 */
package providing;

public interface ValueProvider {
    Object get();
}
