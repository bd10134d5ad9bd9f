package net.melbetro.plugin.emapush;

/**
 * All possible alarm states.
 */
enum PlaybackState {
    /**
     * These names must match the alertsrv state strings exactly, because parse uses valueOf.
     */
    AVAILABLE,

    RESERVED,

    STARTED,

    COMPLETED
}
