package com.velbelix.vbanreceptor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.velbelix.vbanreceptor.Services.VBANPlaybackService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 16: broadcast commands to VBANPlaybackService drive the receptor. */
public class PlaybackServiceTest extends AppTestBase {

    void command(String command) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(VBANPlaybackService.VBANRECEPTOR_SERVICECMD).putExtra("command", command));
        idle(50);
    }

    @Test
    public void commandsStartAndStopTheReceptor() throws Exception {
        Robolectric.setupService(VBANPlaybackService.class);
        assertEquals(1, streamsHeardAfterSending(PORT, "Band"));

        command("stop");
        assertEquals(0, activity.RECEPTOR_isPlaying());
        assertEquals(0, streamsHeardAfterSending(PORT, "Band"));

        command("start");
        assertEquals(1, activity.RECEPTOR_isPlaying());
        assertEquals(1, streamsHeardAfterSending(PORT, "Band"));

        command("stopAudioStream");
        assertEquals(0, activity.RECEPTOR_isPlaying());
        assertEquals(1, streamsHeardAfterSending(PORT, "Other"));

        command("startAudioStream");
        assertEquals(1, activity.RECEPTOR_isPlaying());
        assertEquals(2, streamsHeardAfterSending(PORT, "Other"));

        command("unknown");
        assertEquals(1, activity.RECEPTOR_isPlaying());
        assertEquals(3, streamsHeardAfterSending(PORT, "Third"));
    }
}
