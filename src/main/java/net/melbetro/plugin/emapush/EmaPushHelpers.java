/*
 * Holds an empty static init() that showNotification calls on Android O and later.
 */
package net.melbetro.plugin.emapush;

public abstract class EmaPushHelpers {
    public static void init() {}

}
