/*
 * Three presence statuses: Online, NoPush and Offline.
 */
package net.melbetro.plugin.emapush;

enum PresenceStatus {
    Online,
    NoPush,
    Offline
}
