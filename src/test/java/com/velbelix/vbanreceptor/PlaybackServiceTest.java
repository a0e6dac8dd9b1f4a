/*
 * Counts the streams heard after each command. CMDSTOP stops both playback and listening.
 * CMDSTOPAUDIOSTREAM stops playback but keeps the list heard so far, and new streams go unheard
 * until CMDSTARTAUDIOSTREAM.
 */
package com.velbelix.vbanreceptor;

import static org.junit.Assert.assertEquals;

import com.velbelix.vbanreceptor.Services.VBANPlaybackService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Broadcast commands to VBANPlaybackService drive the receptor. */
public class PlaybackServiceTest extends AppTestBase {

    @Test
    public void commandsStartAndStopTheReceptor() throws Exception {
        Robolectric.setupService(VBANPlaybackService.class);
        assertEquals(1, streamsHeardAfterSending(PORT, "Band"));

        command(VBANPlaybackService.CMDSTOP);
        assertEquals(0, activity.RECEPTOR_isPlaying());
        // After CMDSTOP the count is 0, even though "Band" was heard before it.
        assertEquals(0, streamsHeardAfterSending(PORT, "Band"));

        command(VBANPlaybackService.CMDSTART);
        assertEquals(1, activity.RECEPTOR_isPlaying());
        assertEquals(1, streamsHeardAfterSending(PORT, "Band"));

        command(VBANPlaybackService.CMDSTOPAUDIOSTREAM);
        assertEquals(0, activity.RECEPTOR_isPlaying());
        assertEquals(1, streamsHeardAfterSending(PORT, "Other"));

        command(VBANPlaybackService.CMDSTARTAUDIOSTREAM);
        assertEquals(1, activity.RECEPTOR_isPlaying());
        // "Other" is counted only now, next to "Band": it went unheard while the audio stream was
        // stopped.
        assertEquals(2, streamsHeardAfterSending(PORT, "Other"));

        command("unknown");
        assertEquals(1, activity.RECEPTOR_isPlaying());
        // An unknown command changes nothing: playback goes on and a third stream is heard.
        assertEquals(3, streamsHeardAfterSending(PORT, "Third"));
    }
}
