package com.velbelix.vbanreceptor;

import static com.velbelix.vbanreceptor.VbanSender.INT16;
import static com.velbelix.vbanreceptor.VbanSender.RATE_48000;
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

    int streamsHeardAfterSending(String name) throws Exception {
        sender.send(PORT, VbanSender.packet(name, RATE_48000, INT16, 0, 16, 0.5));
        sleep(100);
        return activity.VBAN_GetStreamList_Number();
    }

    @Test
    public void commandsStartAndStopTheReceptor() throws Exception {
        Robolectric.setupService(VBANPlaybackService.class);
        assertEquals(1, streamsHeardAfterSending("Band"));

        command("stop");
        assertEquals(0, activity.RECEPTOR_isPlaying());
        assertEquals(0, streamsHeardAfterSending("Band"));

        command("start");
        assertEquals(1, activity.RECEPTOR_isPlaying());
        assertEquals(1, streamsHeardAfterSending("Band"));

        command("stopAudioStream");
        assertEquals(0, activity.RECEPTOR_isPlaying());
        assertEquals(1, streamsHeardAfterSending("Other"));

        command("startAudioStream");
        assertEquals(1, activity.RECEPTOR_isPlaying());
        assertEquals(2, streamsHeardAfterSending("Other"));

        command("unknown");
        assertEquals(1, activity.RECEPTOR_isPlaying());
        assertEquals(3, streamsHeardAfterSending("Third"));
    }
}
