package com.velbelix.vbanreceptor;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * The host's answer to the output properties that a device gives and Robolectric does not: the
 * native output rate and frames per buffer, which a test may change as a new route would.
 */
@Implements(AudioManager.class)
public class HostAudioShadow extends ShadowAudioManager {
    public String sampleRate = "48000";
    public String framesPerBuffer = "192";

    @Implementation
    protected String getProperty(String key) {
        if (AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key)) return sampleRate;
        if (AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER.equals(key)) return framesPerBuffer;
        return null;
    }
}
