/*
 * Provides one static method whose call has no effect.
 */
package net.melbetro.plugin.emapush;

public abstract class StubHelper {

  public static void doNothing() {
    // do nothing
  }

}
