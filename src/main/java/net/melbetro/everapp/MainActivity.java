/*
 * Runs the app as a Capacitor bridge activity with no added behavior.
 */
package net.melbetro.everapp;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
