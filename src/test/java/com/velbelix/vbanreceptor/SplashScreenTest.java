/*
 * Checks under Robolectric that each splash launcher shows the app name, then starts MainActivity
 * and finishes. The main looper is pumped in a real-time polling loop, and the timing is checked
 * against the wall clock.
 */
package com.velbelix.vbanreceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /** Each launcher shows the splash, then about two seconds later opens MainActivity and finishes. */
    @Test
    public void launchersShowTheSplashThenOpenMainActivity() throws Exception {
        for (Class<?> launcher : new Class<?>[] {SplashScreenActivity.class, TVSplashScreenActivity.class}) {
            // The start time is taken before setup, so a slow setup still counts toward the
            // two-second minimum.
            long start = System.currentTimeMillis();
            @SuppressWarnings("unchecked")
            Activity splash = Robolectric.buildActivity((Class<Activity>) launcher).setup().get();
            long shown = System.currentTimeMillis();
            ViewGroup content = splash.findViewById(android.R.id.content);
            // The first child of the content frame is cast to TextView, so the splash layout's
            // root must be a TextView.
            assertEquals(splash.getString(R.string.app_name), ((TextView) content.getChildAt(0)).getText().toString());

            while (shadowOf(splash).peekNextStartedActivity() == null && System.currentTimeMillis() < start + 5000) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            long finished = System.currentTimeMillis();
            // The lower bound is measured from start and the upper bound from shown. For example,
            // if setup takes 300 ms and the delay is 2000 ms, finished-start is about 2300 and
            // finished-shown is about 2000, so both pass.
            assertTrue(splash.isFinishing() && finished - start >= 2000 && finished - shown < 2500);
            // Unlike the peek in the loop, getNextStartedActivity consumes the queued intent.
            assertEquals(MainActivity.class.getName(),
                    shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
