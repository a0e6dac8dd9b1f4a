package com.velbelix.vbanreceptor;

import static org.junit.Assert.assertEquals;

import com.velbelix.vbanreceptor.Services.VBANPlaybackService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 16: broadcast commands to VBANPlaybackService drive the receptor. */
public class PlaybackServiceTest extends AppTestBase {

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
