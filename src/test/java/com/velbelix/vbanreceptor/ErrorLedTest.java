/*
 * Plays one chosen stream, "Band", through a run of faults in turn, each made by a frame-counter
 * pattern or a bad packet, and waits after each for its LED to light at least once. All faults
 * share the one stream, so their order matters: the underrun check relies on the buffer filled by
 * the two streams before it. The run ends with a pause and a clean stream, to check that every LED
 * goes dark again.
 */
package com.velbelix.vbanreceptor;

import static com.velbelix.vbanreceptor.VbanSender.INT16;
import static com.velbelix.vbanreceptor.VbanSender.RATE_48000;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/** Each error LED lights while the chosen stream has that fault, and goes dark without one. */
public class ErrorLedTest extends AppTestBase {
    static final int[] LEDS = {R.id.VBANLabelOverloadLed, R.id.VBANLabelCorruptLed, R.id.VBANLabelDisorderLed,
            R.id.VBANLabelMissingLed, R.id.VBANLabelUnderrunLed};

    /**
     * The 300 ms idle comes before the check, so an LED still lit by a fault that has just ended
     * is not read as lit.
     */
    void assertAllDark() {
        idle(300);
        for (int led : LEDS) assertEquals(R.drawable.vban_led_black, resourceOf(view(led).getBackground()));
    }

    @Test
    public void errorLedsFollowTheChosenStreamsFaults() throws Exception {
        sender.stream(PORT, "Band", 1, n -> n, 0.1, 0.1);
        chooseStream(1);
        assertAllDark();

        sender.stopStream();
        // Counters run 1000, 1002, 1004 and on, so one value is skipped between each pair.
        sender.stream(PORT, "Band", 1, n -> 1000 + 2 * n, 0.1, 0.1);
        assertTrue("missing", ledLitWithin(R.id.VBANLabelMissingLed, 300));

        sender.stopStream();
        // Counters run 0, 1, 2, 0, 4, 5, 6, 4 and on: every fourth packet repeats the counter of
        // three packets before.
        sender.stream(PORT, "Band", 1, n -> n % 4 == 3 ? n - 3 : n, 0.1, 0.1);
        assertTrue("disorder", ledLitWithin(R.id.VBANLabelDisorderLed, 300));

        // One byte longer than a valid packet of 16 stereo 16-bit frames, so its length no longer
        // matches what its header describes.
        byte[] tooLong = Arrays.copyOf(VbanSender.packet("Band", RATE_48000, INT16, 0, 16, 0.1, 0.1), 93);
        sender.send(PORT, tooLong);
        assertTrue("corrupt", ledLitWithin(R.id.VBANLabelCorruptLed, 300));

        // The missing and disorder streams each began with 100 ms at once: about 220 ms play first.
        sender.stopStream();
        assertTrue("underrun", ledLitWithin(R.id.VBANLabelUnderrunLed, 600));

        sender.stream(PORT, "Band", 4, n -> n, 0.1, 0.1);
        assertTrue("overload", ledLitWithin(R.id.VBANLabelOverloadLed, 1000));

        sender.stopStream();
        idle(1300);
        sender.stream(PORT, "Band", 1, n -> n, 0.1, 0.1);
        assertAllDark();
    }
}
