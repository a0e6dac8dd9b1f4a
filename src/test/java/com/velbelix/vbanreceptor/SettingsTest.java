/*
 * Checks each settings field the same way on both screens. The value is saved to preferences as
 * soon as it is typed. Its effect is then measured through the receptor: which port hears a new
 * stream, how much of a 100 ms burst plays within 200 ms, and what is read back after a restart.
 * Device rate and buffer come from HostAudioShadow's defaults, and the IP address from a Wi-Fi
 * connection faked on the loopback address.
 */
package com.velbelix.vbanreceptor;

import static com.velbelix.vbanreceptor.VbanSender.INT16;
import static com.velbelix.vbanreceptor.VbanSender.RATE_48000;
import static com.velbelix.vbanreceptor.VbanSender.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/** The settings layer in MainActivity, and SettingsActivity on its own screen. */
public class SettingsTest extends AppTestBase {

    /** Sends 100 ms of the stream at once; returns where the output was before. */
    long sendBurst(int port, String name) throws Exception {
        long mark = outputMark();
        // 20 packets of 240 frames make 4800 frames, 100 ms at 48 kHz.
        for (int i = 0; i < 20; i++) sender.send(port, packet(name, RATE_48000, INT16, 0, 240, 0.5));
        return mark;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The device's rate and buffer, the display and the IP address, as the settings show them. */
    static void assertDeviceShown(Activity screen) {
        DisplayMetrics metrics = screen.getResources().getDisplayMetrics();
        assertEquals("48000 Hz", text(screen, R.id.VBANDeviceSR));
        assertEquals("192 smp", text(screen, R.id.VBANDeviceBufferSize));
        assertEquals("Resolution: " + metrics.widthPixels + "x" + metrics.heightPixels, text(screen, R.id.VBANDisplayResolution));
        // The density shown is the width in dp: pixels divided by densityDpi/160.
        assertEquals("Density: " + (int) (metrics.widthPixels / (metrics.densityDpi / 160f)), text(screen, R.id.VBANDisplayDensity));
        // connectWifi sets this loopback address as the Wi-Fi connection's address.
        assertEquals("127.0.0.1", text(screen, R.id.VBANSettingIpAddress));
    }

    static void connectWifi() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void settingsLayerAppliesAndSavesEachField() throws Exception {
        connectWifi();
        // The connection is set after the activity has started, and the IP shown is checked only
        // after this pause and resume.
        controller.pause().resume();
        View layer = view(R.id.activity_settings);
        assertEquals(View.GONE, layer.getVisibility());
        view(R.id.VBANButtonMenu).performClick();
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertDeviceShown(activity);

        EditText port = view(R.id.VBANSettingPort);
        port.setText("7001");
        assertEquals(7001, preferences().getInt("VBAN_RECEPTOR_DefaultPort", 0));
        assertEquals(1, streamsHeardAfterSending(7001, "New"));
        // Once the port is 7001 the old port is no longer heard: "Old" is not added and the count
        // stays 1.
        assertEquals(1, streamsHeardAfterSending(PORT, "Old"));
        port.setText("");
        // Clearing the field puts the port back to PORT, 6980, and "Old" is then heard as a second
        // stream.
        assertEquals(PORT, preferences().getInt("VBAN_RECEPTOR_DefaultPort", 0));
        assertEquals(2, streamsHeardAfterSending(PORT, "Old"));

        // Position 2 is "Old", the second stream heard.
        chooseStream(2);
        EditText delay = view(R.id.VBANSettingSynchro);
        delay.setText("300");
        assertEquals(300, preferences().getInt("VBAN_RECEPTOR_DefaultDelay", 0));
        long mark = sendBurst(PORT, "Old");
        idle(200);
        // With a 300 ms delay, none of the burst has played 200 ms after it was sent.
        assertEquals(0, framesPlaying(mark, 0.5));
        delay.setText("0");
        idle(200);
        // Setting the delay to 0 releases the whole burst: all 4800 frames since the same mark.
        assertEquals(4800, framesPlaying(mark, 0.5), 10);

        Spinner quality = view(R.id.VBANSettingNetworkQuality);
        quality.setSelection(4);
        idle(50);
        assertEquals(4, preferences().getInt("VBAN_RECEPTOR_DefaultNetworkQuality", 0));
        assertEquals(1, activity.RECEPTOR_isPlaying());
        mark = sendBurst(PORT, "Old");
        idle(200);
        // At quality 4 the burst has still not played 200 ms after sending, while the receptor
        // keeps playing and hearing new streams.
        assertEquals(0, framesPlaying(mark, 0.5));
        assertEquals(3, streamsHeardAfterSending(PORT, "Third"));

        view(R.id.VBANButtonCloseSetting).performClick();
        assertEquals(View.GONE, layer.getVisibility());
        view(R.id.VBANButtonMenu).performClick();
        // Back closes the open layer, as the close button does.
        activity.onBackPressed();
        assertEquals(View.GONE, layer.getVisibility());

        port.setText("7001");
        delay.setText("250");
        // After a restart the saved port, delay and quality are shown, and the receptor listens on
        // the saved port.
        restartApp();
        assertEquals("7001", text(activity, R.id.VBANSettingPort));
        assertEquals("250", text(activity, R.id.VBANSettingSynchro));
        assertEquals(4, this.<Spinner>view(R.id.VBANSettingNetworkQuality).getSelectedItemPosition());
        assertEquals(1, streamsHeardAfterSending(7001, "Again"));
    }

    @Test
    public void settingsActivitySavesAndAppliesItsFieldsAndCloses() throws Exception {
        connectWifi();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle(50);
        // Nothing has been saved yet in this test, so the default port and a delay of 0 show.
        assertEquals("6980", text(settings, R.id.VBANSettingPort));
        assertEquals("0", text(settings, R.id.VBANSettingSynchro));
        assertDeviceShown(settings);

        ((EditText) settings.findViewById(R.id.VBANSettingPort)).setText("7002");
        assertEquals(7002, preferences().getInt("VBAN_RECEPTOR_DefaultPort", 0));
        // A port typed on this screen moves MainActivity's receptor too, and "Old" on the old port
        // goes unheard.
        assertEquals(1, streamsHeardAfterSending(7002, "Side"));
        assertEquals(1, streamsHeardAfterSending(PORT, "Old"));

        ((EditText) settings.findViewById(R.id.VBANSettingSynchro)).setText("300");
        assertEquals(300, preferences().getInt("VBAN_RECEPTOR_DefaultDelay", 0));
        chooseStream(1);
        long mark = sendBurst(7002, "Side");
        idle(200);
        // The 300 ms delay typed on this screen also holds back the burst.
        assertEquals(0, framesPlaying(mark, 0.5));
        ((Spinner) settings.findViewById(R.id.VBANSettingNetworkQuality)).setSelection(3);
        idle(50);
        assertEquals(3, preferences().getInt("VBAN_RECEPTOR_DefaultNetworkQuality", 0));
        // "Other" is the second stream heard on 7002 after the quality change, so the receptor
        // still listens there.
        assertEquals(2, streamsHeardAfterSending(7002, "Other"));

        settings.findViewById(R.id.VBANButtonCloseSetting).performClick();
        // The close button finishes the activity.
        assertTrue(settings.isFinishing());
    }

    /** A number too long for an int, on either screen, is not applied: port and delay stay as they were. */
    @Test
    public void oversizedPortOrDelayIsLeftUnapplied() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText[] fields = {settings.findViewById(R.id.VBANSettingPort), settings.findViewById(R.id.VBANSettingSynchro),
                view(R.id.VBANSettingPort), view(R.id.VBANSettingSynchro)};
        // 99999999999 is more than Integer.MAX_VALUE, 2147483647, so it cannot be read as an int.
        for (EditText field : fields) field.setText("99999999999");
        // The default passed to getInt is PORT, so this holds whether the key was left unset or
        // kept at PORT.
        assertEquals(PORT, preferences().getInt("VBAN_RECEPTOR_DefaultPort", PORT));
        assertEquals(0, preferences().getInt("VBAN_RECEPTOR_DefaultDelay", 0));
        // The receptor still hears the old port.
        assertEquals(1, streamsHeardAfterSending(PORT, "Still"));
    }
}
