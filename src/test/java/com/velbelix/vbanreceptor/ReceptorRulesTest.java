/*
 * Sends packets built by VbanSender straight to the receptor and checks what comes out. For data
 * types it reads the last frame played. For rate conversion and buffer overflow it counts the
 * frames played at a known level. For a mix of out-of-order and malformed packets it reads the
 * array that VBAN_GetError_InStream returns.
 */
package com.velbelix.vbanreceptor;

import static com.velbelix.vbanreceptor.VbanSender.INT16;
import static com.velbelix.vbanreceptor.VbanSender.RATE_48000;
import static com.velbelix.vbanreceptor.VbanSender.packet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/** The receptor's rules that playback rests on: decoding, rate conversion, overflow and error counts. */
public class ReceptorRulesTest extends AppTestBase {

    void chooseBand() throws Exception {
        // One silent packet is enough for "Band" to be listed, so that it can be chosen.
        sender.send(PORT, packet("Band", RATE_48000, INT16, 0, 16, 0.0, 0.0));
        chooseStream(1);
    }

    @Test
    public void eachDataTypeIsDecoded() throws Exception {
        chooseBand();
        for (int type = VbanSender.INT16; type <= VbanSender.FLOAT32; type++) {
            // 20 packets of 240 frames make 4800 frames, 100 ms at 48 kHz, so playback reaches the
            // sent level before lastPlayed reads it.
            for (int i = 0; i < 20; i++) sender.send(PORT, packet("Band", RATE_48000, type, 0, 240, 0.5, -0.25));
            assertArrayEquals("data type " + type, new float[] {0.5f, -0.25f}, lastPlayed(50), 1e-4f);
            // Lets the rest of this type's frames play out before the next type is sent.
            idle(100);
        }
    }

    @Test
    public void streamRateIsConvertedToTheOutputRate() throws Exception {
        chooseBand();
        long mark = outputMark();
        for (int i = 0; i < 10; i++) sender.send(PORT, packet("Band", VbanSender.RATE_24000, INT16, 0, 240, 0.5, 0.5));
        idle(300);
        // 10 packets of 240 frames at 24 kHz make 2400 frames, 100 ms, which is 4800 frames at the
        // 48 kHz output.
        assertEquals(4800, framesPlaying(mark, 0.5), 10);
    }

    /**
     * At quality 1 (20 ms) the buffer holds 1020 ms: of 1.5 s sent at once, all of the newest half
     * plays and of the oldest only the part that fits, plus what played while it was being sent.
     */
    @Test
    public void fullBufferDropsTheOldestSamples() throws Exception {
        chooseBand();
        long mark = outputMark();
        for (int i = 0; i < 50; i++) {
            sender.send(PORT, packet("Band", VbanSender.RATE_8000, INT16, 0, 240, i < 25 ? 0.25 : 0.5, 0));
        }
        idle(1300);
        // The newest 25 packets are 6000 frames at 8 kHz, 0.75 s, which plays as 36000 frames at
        // 48 kHz.
        assertEquals(36000, framesPlaying(mark, 0.5), 60);
        int oldest = framesPlaying(mark, 0.25);
        // Lower bound: 1020 ms × 48 = 48960 frames of buffer, less the 36000 newest frames and the
        // tolerance. Staying under 18000 means at least half of the oldest 0.75 s was dropped.
        assertTrue(oldest >= 1020 * 48 - 36000 - 60 && oldest < 18000);
    }

    @Test
    public void errorsAreCountedByTheFrameCounter() throws Exception {
        // Counters 0, 1, 5, 2, 3 arrive out of order and with gaps. The malformed packets below
        // reuse counter 4.
        for (int counter : new int[] {0, 1, 5, 2, 3}) sender.send(PORT, packet("Rules", RATE_48000, INT16, counter, 16, 0.1));
        byte[] valid = packet("Rules", RATE_48000, INT16, 4, 16, 0.1);
        byte[] tooShort = Arrays.copyOf(valid, valid.length - 1);
        byte[] badType = valid.clone(), badCodec = valid.clone(), badRate = valid.clone();
        badType[7] = 5;
        badCodec[7] = 0x11;
        badRate[4] = 21;
        byte[] notVban = valid.clone(), otherProtocol = valid.clone();
        notVban[3] = 'X';
        otherProtocol[4] = 0x20 | RATE_48000;
        for (byte[] packet : new byte[][] {tooShort, badType, badCodec, badRate, notVban, otherProtocol}) {
            sender.send(PORT, packet);
        }
        sleep(100);

        assertEquals(1, activity.VBAN_GetStreamList_Number());
        // The first read returns the counts and a set of bit flags in the last place; the second
        // read shows the counts kept and the flags cleared.
        assertArrayEquals(new int[] {9, 3, 1, 4, 0x20000 | 0x40000 | 0x80000}, activity.VBAN_GetError_InStream(0));
        assertArrayEquals(new int[] {9, 3, 1, 4, 0}, activity.VBAN_GetError_InStream(0));
        // No second stream was heard, so index 1 reads as all zeros.
        assertArrayEquals(new int[5], activity.VBAN_GetError_InStream(1));
    }
}
