/*
 * Creates an Android AudioFocusRequest builder for the given focus gain, with no other settings.
 */
package net.melbetro.plugin.emapush;

import android.media.AudioFocusRequest;

public abstract class AudioFocusHelper {
    public static AudioFocusRequest.Builder newBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
