/*
 * Streams eight channels at falling levels and chooses that stream. It reads back two things: each
 * VU meter's level in dB, and the last stereo frame written to the output. Each test presses a
 * button, then checks its image, its saved preference and the change in those two readings.
 */
package com.velbelix.vbanreceptor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.support.v4.content.ContextCompat;
import android.widget.Button;
import android.widget.ImageButton;

import com.velbelix.vbanreceptor.IldevWidget.IldevBarGauge;

import org.junit.Before;
import org.junit.Test;

/** What the chosen stream plays, and the buttons that change it. */
public class PlaybackTest extends AppTestBase {
    /**
     * Every channel has its own level, so the pair that plays shows which channels were routed to
     * the output.
     */
    static final double[] CHANNELS = {0.5, 0.4, 0.3, 0.2, 0.1, 0.05, 0.02, 0.01};
    static final int[] METERS = {R.id.vumeter1, R.id.vumeter2, R.id.vumeter3, R.id.vumeter4,
            R.id.vumeter5, R.id.vumeter6, R.id.vumeter7, R.id.vumeter8};

    @Before
    public void playEightChannels() {
        sender.stream(PORT, "Band", 1, n -> n, CHANNELS);
        chooseStream(1);
        idle(200);
    }

    float meter(int channel) {
        return this.<IldevBarGauge>view(METERS[channel]).getLevel();
    }

    static void assertPlays(double left, double right) throws Exception {
        assertArrayEquals(new float[] {(float) left, (float) right}, lastPlayed(100), 1e-3f);
    }

    @Test
    public void chosenStreamPlaysAndMetersFollowItsChannels() throws Exception {
        for (int channel = 0; channel < 8; channel++) {
            // A meter shows 20·log10 of its channel's level: 0.5 gives -6.02 dB, 0.01 gives -40
            // dB.
            assertEquals(20 * Math.log10(CHANNELS[channel]), meter(channel), 0.1);
        }
        // By default the first two channels play, left and right.
        assertPlays(0.5, 0.4);
    }

    @Test
    public void pauseStopsTheOutputAndDropsTheMetersThenPlayResumes() throws Exception {
        ImageButton pause = view(R.id.VBANButtonPause);
        pause.performClick();
        assertEquals(0, activity.RECEPTOR_isPlaying());
        assertEquals(R.drawable.play_green, resourceOf(pause.getDrawable()));
        // Every meter drops to -48 while paused.
        for (int channel = 0; channel < 8; channel++) assertEquals(-48f, meter(channel), 0f);
        long mark = outputMark();
        idle(200);
        // The output file does not grow while paused, so nothing is played.
        assertEquals(mark, outputMark());

        pause.performClick();
        assertEquals(1, activity.RECEPTOR_isPlaying());
        assertEquals(R.drawable.pause, resourceOf(pause.getDrawable()));
        idle(200);
        // After play, the first meter is back at 20·log10(0.5) ≈ -6.02 dB.
        assertEquals(-6.02f, meter(0), 0.1f);
        assertPlays(0.5, 0.4);
    }

    @Test
    public void monoMixesBothSidesAndIsSaved() throws Exception {
        Button mono = view(R.id.VBANButtonMono);
        mono.performClick();
        assertEquals(R.drawable.vban_button_border_blue, resourceOf(mono.getBackground()));
        assertEquals(ContextCompat.getColor(activity, R.color.VBAN_COLOR_MONO_ON), mono.getCurrentTextColor());
        assertEquals(1, preferences().getInt("VBAN_RECEPTOR_mono", 0));
        // Mono plays the mean of both sides on each: (0.5 + 0.4) / 2 = 0.45.
        assertPlays(0.45, 0.45);

        mono.performClick();
        assertEquals(R.drawable.vban_button_border, resourceOf(mono.getBackground()));
        assertEquals(0, preferences().getInt("VBAN_RECEPTOR_mono", 1));
        assertPlays(0.5, 0.4);
    }

    @Test
    public void muteSilencesTheOutputAndIsRestoredAtTheNextStart() throws Exception {
        this.<Button>view(R.id.VBANButtonMute).performClick();
        assertEquals(1, preferences().getInt("VBAN_RECEPTOR_mute", 0));
        assertPlays(0, 0);

        // The mute saved above is restored on the next start, shown by the button's red border and
        // colour.
        restartApp();
        Button mute = view(R.id.VBANButtonMute);
        assertEquals(R.drawable.vban_button_border_red, resourceOf(mute.getBackground()));
        assertEquals(ContextCompat.getColor(activity, R.color.VBAN_COLOR_MUTE_ON), mute.getCurrentTextColor());
        idle(200);
        // The meter still shows the stream's -6.02 dB while muted, so only the output is silenced.
        assertEquals(-6.02f, meter(0), 0.1f);
        assertPlays(0, 0);

        mute.performClick();
        assertPlays(0.5, 0.4);
    }

    @Test
    public void modeCyclesThroughTheFourChannelPairs() throws Exception {
        int[] images = {R.drawable.mode1, R.drawable.mode2, R.drawable.mode3, R.drawable.mode4};
        ImageButton mode = view(R.id.VBANButtonMode);
        for (int click = 1; click <= 4; click++) {
            mode.performClick();
            // Clicks 1 to 3 select pairs 1 to 3, and the fourth wraps back to 0. Click 1, for
            // example, plays CHANNELS[2] and CHANNELS[3], 0.3 and 0.2.
            int pair = click % 4;
            assertEquals(images[pair], resourceOf(mode.getDrawable()));
            assertEquals(pair, preferences().getInt("VBAN_RECEPTOR_mode", -1));
            assertPlays(CHANNELS[2 * pair], CHANNELS[2 * pair + 1]);
        }
    }
}
