/*
 * Declares an empty abstract class with no members or behavior.
 */
package id.solravel.tahfidz;

public abstract class BaseMarker {}
