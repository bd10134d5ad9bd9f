/*
 * Three connectivity states: Online, NoPush and Offline.
 */
package net.melbetro.plugin.emapush;

enum OnlineState {
    Online,
    NoPush,
    Offline
}
