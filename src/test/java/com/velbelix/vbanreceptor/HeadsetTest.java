/*
 * Adds a speaker and a wired headset as output devices. Before each headset broadcast it changes
 * the rate and buffer that HostAudioShadow reports, then measures the rate the output really plays
 * at. So each step shows whether the output was rebuilt with the values read again.
 */
package com.velbelix.vbanreceptor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

/** A headset plugged or unplugged restarts the output with the device's values read again. */
public class HeadsetTest extends AppTestBase {

    /**
     * A null state sends the plug intent with no "state" extra at all.
     */
    void plug(Integer state) {
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        if (state != null) intent.putExtra("state", state);
        activity.sendBroadcast(intent);
        idle(50);
    }

    /** Frames a second that the output device plays, measured over half a second. */
    static double outputRate() {
        long mark = outputMark(), start = System.nanoTime();
        idle(500);
        // Each stereo float frame is 8 bytes. Frames divided by the elapsed nanoseconds, times
        // 1e9, give frames a second.
        return (outputMark() - mark) / 8 * 1e9 / (System.nanoTime() - start);
    }

    @Test
    public void headsetPlugRestartsTheOutputOnTheNewRoute() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        for (int type : new int[] {AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADSET}) {
            shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(type).build(), false);
        }
        HostAudioShadow host = Shadow.extract(audio);
        assertEquals(48000, outputRate(), 4800);

        host.sampleRate = "96000";
        host.framesPerBuffer = "480";
        plug(1);
        assertEquals(1, activity.RECEPTOR_isPlaying());
        assertEquals(96000, outputRate(), 9600);

        host.sampleRate = "44100";
        plug(0);
        assertEquals(44100, outputRate(), 4410);

        host.sampleRate = "96000";
        // An intent with no state extra leaves the output as it was: the host now reports 96000,
        // but 44100 still plays.
        plug(null);
        assertEquals(1, activity.RECEPTOR_isPlaying());
        assertEquals(44100, outputRate(), 4410);
    }
}
