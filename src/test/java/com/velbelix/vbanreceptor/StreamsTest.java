/*
 * Sends VBAN packets over loopback UDP to the receptor, runs the looper with idle(), and then
 * reads views, preferences and played samples. Packets that share a name count as one stream
 * whatever their counter. Built on AppTestBase helpers, with a thread check that verifies the
 * activity's timers stop.
 */
package com.velbelix.vbanreceptor;

import static com.velbelix.vbanreceptor.VbanSender.INT16;
import static com.velbelix.vbanreceptor.VbanSender.RATE_48000;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.velbelix.vbanreceptor.IldevWidget.IldevBarGauge;
import com.velbelix.vbanreceptor.Services.VBANPlaybackService;
import com.velbelix.vbanreceptor.classes.VBANStream;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.Set;

/** Streams heard, counted and chosen. */
public class StreamsTest extends AppTestBase {

    @Test
    public void rcvLedCountsTheStreamsHeard() throws Exception {
        // The first idle gives the baseline before any packet: "0" and the black LED.
        idle(600);
        TextView rcv = view(R.id.VBANLabelRcvLed);
        assertEquals("0", rcv.getText().toString());
        assertEquals(R.drawable.vban_led_black, resourceOf(rcv.getBackground()));

        sender.send(PORT, VbanSender.packet("Mixer", RATE_48000, INT16, 0, 64, 0.1, 0.1));
        sender.send(PORT, VbanSender.packet("Desk", RATE_48000, INT16, 0, 64, 0.1));
        // This repeats "Mixer" with counter 1, so three packets from two names must yield a count
        // of 2.
        sender.send(PORT, VbanSender.packet("Mixer", RATE_48000, INT16, 1, 64, 0.1, 0.1));
        idle(600);
        assertEquals("2", rcv.getText().toString());
        assertEquals(R.drawable.vban_led_green, resourceOf(rcv.getBackground()));
    }

    @Test
    public void choosingAStreamShowsSavesAndRestoresIt() throws Exception {
        sender.send(PORT, VbanSender.packet("Mixer", RATE_48000, INT16, 0, 64, 0.1, 0.1));
        sender.send(PORT, VbanSender.packet("Desk", VbanSender.RATE_24000, VbanSender.FLOAT32, 0, 64, 0.1));
        SpinnerAdapter adapter = chooseStream(2).getAdapter();

        // There are three entries for two streams, so position 0 is not a stream. Streams follow
        // in the order they were first heard.
        assertEquals(3, adapter.getCount());
        assertEquals("Desk", ((VBANStream) adapter.getItem(2)).getStreamName());
        assertEquals("Mixer\n127.0.0.1", ((TextView) adapter.getView(1, null, null)).getText().toString());
        idle(600);
        assertEquals("Desk", this.<TextView>view(R.id.VBANStreamName).getText().toString());
        assertEquals("127.0.0.1", this.<TextView>view(R.id.VBANValueIPFrom).getText().toString());
        // Rate index 2 shows as 24000 Hz. One channel value in the packet gives "1", and FLOAT32
        // gives "32 bits float".
        assertEquals("24000 Hz", this.<TextView>view(R.id.VBANValueSampleRate).getText().toString());
        assertEquals("1", this.<TextView>view(R.id.VBANValueNbChannel).getText().toString());
        assertEquals("32 bits float", this.<TextView>view(R.id.VBANValueFormat).getText().toString());
        // The saved pick is only checked to contain the quoted name, not to match exactly.
        assertTrue(preferences().getString("VBAN_RECEPTOR_StreamSelected", "").contains("\"Desk\""));

        restartApp();
        idle(600);
        assertEquals("Desk", this.<TextView>view(R.id.VBANStreamName).getText().toString());
        // The counter runs 0, 2, 4, and so on, so every other counter value never arrives; the
        // missing LED is expected to light for this.
        sender.stream(PORT, "Desk", 1, n -> 2 * n, 0.5);
        assertTrue(ledLitWithin(R.id.VBANLabelMissingLed, 600));
        // A level of 0.5 of full scale is 20·log10(0.5) ≈ -6.02 dB.
        assertEquals(-6.02f, this.<IldevBarGauge>view(R.id.vumeter1).getLevel(), 0.05f);
        // In 16 bits, 0.5 is sent as round(0.5·32768) = 16384 and should play back as 0.5 within
        // 1e-3.
        assertArrayEquals(new float[] {0.5f, 0.5f}, lastPlayed(100), 1e-3f);
    }

    /** The pick is the entry the open dropdown shows, though the receptor restarted and lost a stream since. */
    @Test
    public void pickFromAnOpenDropdownSurvivesAChangedList() throws Exception {
        // The service is set up here so that the stop and start commands below act on it.
        Robolectric.setupService(VBANPlaybackService.class);
        sender.send(PORT, VbanSender.packet("Mixer", RATE_48000, INT16, 0, 64, 0.1));
        sender.send(PORT, VbanSender.packet("Desk", RATE_48000, INT16, 0, 64, 0.1));
        idle(600);
        // The dropdown opens while the list holds Mixer at position 1 and Desk at position 2.
        view(R.id.VBANStreamName).performClick();
        command(VBANPlaybackService.CMDSTOP);
        command(VBANPlaybackService.CMDSTART);
        // After the restart only Desk is heard again, so the rebuilt list differs from the open
        // dropdown.
        sender.send(PORT, VbanSender.packet("Desk", RATE_48000, INT16, 1, 64, 0.1));
        idle(600);
        this.<Spinner>view(R.id.VBANSpinnerStreamName).setSelection(2);
        idle(50);
        assertEquals("Desk", this.<TextView>view(R.id.VBANStreamName).getText().toString());
    }

    /** Closing MainActivity ends its timers, the 500 ms stream-list one too. */
    @Test
    public void timersEndWithTheActivity() throws Exception {
        // Threads that already existed are removed later, so only timers from the restarted
        // activity are checked.
        Set<Thread> before = timerThreads();
        restartApp();
        Set<Thread> timers = timerThreads();
        timers.removeAll(before);
        controller.pause().stop().destroy();
        controller = null;
        for (Thread timer : timers) {
            // Each timer thread gets up to a second to exit, and a failure names it.
            timer.join(1000);
            assertTrue(timer.getName(), !timer.isAlive());
        }
    }

    /**
     * Matches java.util.Timer's default thread name prefix. A Timer created with a custom name
     * would not be found.
     */
    static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) timers.add(thread);
        }
        return timers;
    }
}
