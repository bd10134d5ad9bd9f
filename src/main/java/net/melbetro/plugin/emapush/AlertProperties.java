/*
 * Pairs an alert priority with the asset file descriptor of its sound.
 */
package net.melbetro.plugin.emapush;

import android.content.res.AssetFileDescriptor;

class AlertProperties {

    AlertProperties(int priority, AssetFileDescriptor soundFd) {
        this.priority = priority;
        this.soundFd = soundFd;
    }

    // properties
    public int priority;
    public AssetFileDescriptor soundFd;
}
