package com.velbelix.vbanreceptor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.velbelix.vbanreceptor.Services.VBANPlaybackService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Starts MainActivity as the app does, with the receptor listening on its saved port, and gives
 * the tests what a user sees and hears: views, time for the app's timers, what was played.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final int PORT = 6980;
    static final String OUTPUT = System.getenv("OBOE_STANDIN_OUTPUT");

    ActivityController<MainActivity> controller;
    MainActivity activity;
    VbanSender sender;

    @Before
    public void startApp() throws Exception {
        sender = new VbanSender();
        restartApp();
    }

    @After
    public void stopApp() throws Exception {
        sender.close();
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Closes MainActivity, if open, and starts a new one, as a new start of the app. */
    void restartApp() {
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(50);
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Lets the app's timers and UI work run for about that long. */
    static void idle(int millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + millis;
        do {
            looper.idle();
            sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    /** Like idle(), checking the LED after each task the main thread runs: was it ever lit? */
    boolean ledLitWithin(int ledId, int millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        boolean lit = false;
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                lit |= resourceOf(view(ledId).getBackground()) == R.drawable.vban_led_red;
            }
            sleep(5);
        }
        return lit;
    }

    static int resourceOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** Sends a packet of a stream to the port; how many streams has the receptor heard then? */
    int streamsHeardAfterSending(int port, String name) throws Exception {
        sender.send(port, VbanSender.packet(name, VbanSender.RATE_48000, VbanSender.INT16, 0, 16, 0.5));
        sleep(100);
        return activity.VBAN_GetStreamList_Number();
    }

    /** Broadcasts a command to VBANPlaybackService, as the app's other parts would. */
    void command(String command) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(VBANPlaybackService.VBANRECEPTOR_SERVICECMD).putExtra("command", command));
        idle(50);
    }

    /** Taps the stream name, which fills the spinner with the streams heard, and picks one. */
    Spinner chooseStream(int position) {
        idle(600);
        view(R.id.VBANStreamName).performClick();
        Spinner spinner = view(R.id.VBANSpinnerStreamName);
        spinner.setSelection(position);
        idle(50);
        return spinner;
    }

    /** The preferences file the app saves its state in. */
    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("VELBELIX_VBAN_Receptor_pref_file", Context.MODE_PRIVATE);
    }

    /** Where the output device has written so far. */
    static long outputMark() {
        return new java.io.File(OUTPUT).length() & ~7L;
    }

    /** The stereo float frames the output device played since mark, interleaved. */
    static float[] playedSince(long mark) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(OUTPUT, "r")) {
            byte[] bytes = new byte[(int) (outputMark() - mark)];
            file.seek(mark);
            file.readFully(bytes);
            float[] samples = new float[bytes.length / 4];
            ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asFloatBuffer().get(samples);
            return samples;
        }
    }

    /** How many frames played since mark had this left value. */
    static int framesPlaying(long mark, double left) throws Exception {
        float[] played = playedSince(mark);
        int count = 0;
        for (int i = 0; i < played.length; i += 2) if (Math.abs(played[i] - left) < 1e-3) count++;
        return count;
    }

    /** The last frame played, after letting the output play for a while. */
    static float[] lastPlayed(int millis) throws IOException {
        long mark = outputMark();
        idle(millis);
        float[] played = playedSince(mark);
        return new float[] {played[played.length - 2], played[played.length - 1]};
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
