/*
 * States that an alert payload's alertsrv.state text must name exactly.
 */
package net.melbetro.plugin.emapush;

enum AlertState {
    AVAILABLE,
    RESERVED,
    STARTED,
    COMPLETED
}
