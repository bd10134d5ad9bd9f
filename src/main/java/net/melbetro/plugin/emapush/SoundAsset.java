package net.melbetro.plugin.emapush;

import android.content.res.AssetFileDescriptor;

/**
 * This pairs an alert type's sound priority with an asset file descriptor. Both fields are
 * public and mutable.
 */
class SoundAsset {
    public int priority;
    public AssetFileDescriptor fileDescriptor;

    SoundAsset(int priority, AssetFileDescriptor fileDescriptor) {
        this.priority = priority;
        this.fileDescriptor = fileDescriptor;
    }
}
