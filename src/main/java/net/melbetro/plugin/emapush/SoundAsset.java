package net.melbetro.plugin.emapush;

import android.content.res.AssetFileDescriptor;

/**
 * This pairs a sound id with an asset file descriptor. Both fields are public and mutable.
 */
class SoundAsset {
    public int soundId;
    public AssetFileDescriptor fileDescriptor;

    SoundAsset(int soundId, AssetFileDescriptor fileDescriptor) {
        this.soundId = soundId;
        this.fileDescriptor = fileDescriptor;
    }
}
