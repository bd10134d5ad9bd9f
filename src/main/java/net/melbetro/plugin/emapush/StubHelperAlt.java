/*
 * Provides one static method whose call has no effect.
 */
package net.melbetro.plugin.emapush;

public abstract class StubHelperAlt {

  public static void doNothingAlt() {
    // do nothing
  }

}
