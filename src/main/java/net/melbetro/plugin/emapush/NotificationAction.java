/*
 * Actions a notification can report; onReceive accepts only these names.
 */
package net.melbetro.plugin.emapush;

enum NotificationAction {
    CLICK,
    DELETE
}
