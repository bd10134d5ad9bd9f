/*
 * Declares a final class with no members, state or behavior.
 */
package net.melbetro.plugin.emapush;

public final class EmptyMarker {
}
