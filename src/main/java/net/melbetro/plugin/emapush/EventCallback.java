/*
 * Single-method callback taking an event name; NotificationEventReceiver adapts it into a Kotlin
 * function.
 */
package net.melbetro.plugin.emapush;

interface EventCallback {
   void onEvent(String event);
}
