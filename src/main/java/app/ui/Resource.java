/*
 * Marker interface extending Asset with no members of its own.
 */
package app.ui;

public interface Resource extends Asset {
}
