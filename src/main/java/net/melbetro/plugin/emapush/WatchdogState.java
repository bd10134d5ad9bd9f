/*
 * Lists the two states that WatchdogPinger maps to WD_ARMED or WD_NOT_ARMED.
 */
package net.melbetro.plugin.emapush;

enum WatchdogState {
  Armed,
  NotArmed
}
