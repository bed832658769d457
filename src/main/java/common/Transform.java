/*
 * Maps one untyped item to another. MappedIterable applies it to each item.
 */
package common;

public interface Transform {
    Object invoke(Object item);
}
