/*
 * Plays a steady 0.1 on both channels of one stream. Each test drags or taps a knob and checks
 * four things: the saved preference, the label and the knob image, and the level actually played.
 * It also checks that values clamp at the ends of their range, that a tap with no move resets to
 * 0, and that a saved value comes back after a restart.
 */
package com.velbelix.vbanreceptor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.util.Locale;

/** The gain and EQ knobs, dragged vertically and tapped. */
public class KnobsTest extends AppTestBase {

    @Before
    public void playATone() {
        // Both channels carry a constant 0.1, so a gain of g dB plays 0.1 × 10^(g/20), and the
        // last frame shows it directly.
        sender.stream(PORT, "Band", 1, n -> n, 0.1, 0.1);
        chooseStream(1);
        // Gives the output time to reach the steady level before any knob is moved.
        idle(200);
    }

    /** Touches the knob and moves the finger by dy pixels (up when negative) before lifting it. */
    static void drag(ImageView knob, float dy) {
        long now = SystemClock.uptimeMillis();
        knob.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 200, 0));
        // With dy of 0 no move is sent, so the gesture is a tap.
        if (dy != 0) knob.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 20, 200 + dy, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20, 200 + dy, 0));
    }

    static float played() throws Exception {
        return lastPlayed(100)[0];
    }

    @Test
    public void gainKnobSetsGainWithinItsRangeAndATapResetsIt() throws Exception {
        ImageView knob = view(R.id.VBANGain);
        TextView label = view(R.id.VBANLabelValueGain);
        // A 10-pixel drag up gives a gain strictly between 0 and 12 dB. The test reads that value
        // back from preferences rather than fixing it.
        drag(knob, -10);
        float gain = preferences().getFloat("VBAN_RECEPTOR_levelGain", 0);
        assertTrue(gain > 0 && gain < 12);
        assertEquals(String.format(Locale.US, "%.2f", gain), label.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.VBAN_COLOR_LABEL_RED), label.getCurrentTextColor());
        assertEquals(R.drawable.btn_equal_on, resourceOf(knob.getDrawable()));
        assertEquals(0.1 * Math.pow(10, gain / 20), played(), 1e-3);

        // A drag far past the range clamps at -60 dB: 0.1 × 10^(-60/20) = 0.0001.
        drag(knob, 1000);
        assertEquals("-60.00", label.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.VBAN_COLOR_LABEL_GREEN), label.getCurrentTextColor());
        assertEquals(0.0001, played(), 1e-5);
        drag(knob, -1000);
        assertEquals("12.00", label.getText().toString());

        restartApp();
        knob = view(R.id.VBANGain);
        label = view(R.id.VBANLabelValueGain);
        assertEquals("12.00", label.getText().toString());
        idle(200);
        // The saved 12 dB is applied after the restart: 0.1 × 10^(12/20) ≈ 0.398.
        assertEquals(0.398, played(), 1e-3);

        // A tap resets the gain to 0 dB, the label to the normal text colour and the knob to its
        // off image.
        drag(knob, 0);
        assertEquals("0.00", label.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.vban_textColor), label.getCurrentTextColor());
        assertEquals(R.drawable.btn_equal_off, resourceOf(knob.getDrawable()));
        assertEquals(0f, preferences().getFloat("VBAN_RECEPTOR_levelGain", 1), 0f);
        assertEquals(0.1, played(), 1e-3);
    }

    /** A steady level passes the bass shelf at its full gain and the medium and high bands unchanged. */
    @Test
    public void eqKnobsSetTheirBandWithinTwelveDecibelsAndATapResetsThem() throws Exception {
        int[] knobs = {R.id.VBANEqBass, R.id.VBANEqMed, R.id.VBANEqHigh};
        String[] keys = {"VBAN_RECEPTOR_EQ1", "VBAN_RECEPTOR_EQ2", "VBAN_RECEPTOR_EQ3"};
        // The expected factor at +12 dB is 10^(12/20) ≈ 3.98 for bass, so 0.398 plays. For the
        // other two bands it is 1, so 0.1 plays.
        double[] steadyGain = {Math.pow(10, 12 / 20.0), 1, 1};
        for (int band = 0; band < 3; band++) {
            ImageView knob = view(knobs[band]);
            drag(knob, -1000);
            assertEquals(12f, preferences().getFloat(keys[band], 0), 0f);
            assertEquals(R.drawable.btn_equal_on, resourceOf(knob.getDrawable()));
            assertEquals(0.1 * steadyGain[band], played(), 2e-3);
            drag(knob, 0);
            assertEquals(0f, preferences().getFloat(keys[band], 1), 0f);
            assertEquals(R.drawable.btn_equal_off, resourceOf(knob.getDrawable()));
        }

        // Leaves bass at -12 dB so that the restart below has a non-zero band to restore.
        drag(view(R.id.VBANEqBass), 1000);
        assertEquals(-12f, preferences().getFloat(keys[0], 0), 0f);
        restartApp();
        assertEquals(R.drawable.btn_equal_on, resourceOf(this.<ImageView>view(R.id.VBANEqBass).getDrawable()));
        idle(300);
        // Bass at -12 dB survives the restart: 0.1 × 10^(-12/20) ≈ 0.0251 on both sides.
        assertArrayEquals(new float[] {0.0251f, 0.0251f}, lastPlayed(100), 1e-3f);
    }
}
