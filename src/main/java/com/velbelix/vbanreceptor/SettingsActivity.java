/*
 * A settings screen for the receptor's default port, sync delay in milliseconds and network
 * quality. Each value is kept in a private SharedPreferences file and pushed into native code from
 * the vban-lib library as it is edited. Port and quality changes stop the native audio stream,
 * apply the value and start the stream again. The screen also shows the device's native output
 * sample rate and buffer size, its display metrics and its Wi-Fi IP address.
 */
package com.velbelix.vbanreceptor;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class SettingsActivity extends AppCompatActivity
{
    private SharedPreferences.Editor editorConfig;
    private SharedPreferences settingsVBANReceptor;


    private Button VBANCloseSettings;

    private EditText VBANEditDefaultPort,VBANEditDefaultDelay;
    private TextView VBANSettingIpAddress,VBANDeviceSR,VBANDeviceBufferSize,VBANDisplayDensity,VBANDisplayResolution;

    private Spinner VBANEditDefaultNetworkQuality;

    private int defaultNetworkQuality;
    private int defaultPort;
    private int defaultDelay;

    static {
        // Runs once when the class loads, before any native method below can be called; those
        // methods are bound to this library through JNI.
        System.loadLibrary("vban-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        settingsVBANReceptor = getSharedPreferences("VELBELIX_VBAN_Receptor_pref_file", Context.MODE_PRIVATE);
        // A single editor serves the activity's lifetime, and each listener commits through it
        // synchronously.
        editorConfig = settingsVBANReceptor.edit();

        VBANCloseSettings=findViewById(R.id.VBANButtonCloseSetting);

        VBANSettingIpAddress=findViewById(R.id.VBANSettingIpAddress);
        VBANEditDefaultPort=findViewById(R.id.VBANSettingPort);
        VBANEditDefaultDelay=findViewById(R.id.VBANSettingSynchro);
        VBANEditDefaultNetworkQuality=findViewById(R.id.VBANSettingNetworkQuality);

        VBANDeviceSR=findViewById(R.id.VBANDeviceSR);
        VBANDeviceBufferSize=findViewById(R.id.VBANDeviceBufferSize);
        VBANDisplayResolution=findViewById(R.id.VBANDisplayResolution);
        VBANDisplayDensity=findViewById(R.id.VBANDisplayDensity);


        // setSelection treats the stored quality as a spinner position, while onItemSelected
        // stores the number parsed from network_quality_values. The two agree only when each entry
        // of that array equals its own position.
        defaultNetworkQuality=settingsVBANReceptor.getInt("VBAN_RECEPTOR_DefaultNetworkQuality",2);
        defaultPort=settingsVBANReceptor.getInt("VBAN_RECEPTOR_DefaultPort",6980);
        defaultDelay=settingsVBANReceptor.getInt("VBAN_RECEPTOR_DefaultDelay",0);

        // The text is set before the TextWatchers are added, so filling in the stored values
        // neither writes them back nor restarts the stream.
        VBANEditDefaultPort.setText(defaultPort+"");
        VBANEditDefaultNetworkQuality.setSelection(defaultNetworkQuality);
        VBANEditDefaultDelay.setText(defaultDelay+"");

        AudioManager myAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // AudioManager reports these properties as strings, so they are parsed to ints for
        // display.
        int nativeSampleRate = Integer.parseInt(myAudioManager .getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        int nativeSampleBufferSize = Integer.parseInt(myAudioManager .getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        VBANDeviceSR.setText(nativeSampleRate+ " Hz");
        VBANDeviceBufferSize.setText(nativeSampleBufferSize+ " smp");

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float densityValue=metrics.densityDpi;
        int resoWidth=metrics.widthPixels;
        int resoHeight=metrics.heightPixels;
        VBANDisplayResolution.setText("Resolution: "+resoWidth+"x"+resoHeight);
        // Width in pixels divided by the dpi over 160 gives the width in density-independent
        // pixels; for example, 1080 px at 480 dpi shows 360.
        VBANDisplayDensity.setText("Density: "+(int)(resoWidth/(densityValue/160f)));

        // Called for its side effect of filling the IP field; the returned string is not used
        // here.
        getWifiIpAddress();

        VBANCloseSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SettingsActivity.this.finish();
            }
        });


        VBANEditDefaultPort.addTextChangedListener(new TextWatcher()
        {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Runs on every keystroke; an emptied field falls back to 6980, and text that is not
            // an int, such as anything above 2147483647, is left unapplied.
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                int myPort=6980;
                if(!s.toString().isEmpty())
                {
                    try {
                        myPort = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                }
                editorConfig.putInt("VBAN_RECEPTOR_DefaultPort",myPort);
                editorConfig.commit();

                // The port changes only while the stream is stopped. Because this runs on every
                // keystroke, typing 6990 saves and restarts four times, with 6, 69, 699 and then
                // 6990.
                RECEPTOR_StopAudioStream();
                VBAN_SetDefaultPort(myPort);
                RECEPTOR_StartAudioStream();

            }
        });

        VBANEditDefaultDelay.addTextChangedListener(new TextWatcher()
        {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // An emptied field means 0 ms and text that is not an int is left unapplied;
                // unlike port and quality, the delay is applied without restarting the stream.
                int myms=0;
                if(!s.toString().isEmpty())
                {
                    try {
                        myms = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                }
                RECEPTOR_SetMsDelay(myms);
                editorConfig.putInt("VBAN_RECEPTOR_DefaultDelay",myms);
                editorConfig.commit();
            }
        });

        VBANEditDefaultNetworkQuality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                int myNetworkQuality;
                // The spinner position indexes network_quality_values, and the entry at that
                // position is parsed as the stored quality number.
                String[] networkQuality = SettingsActivity.this.getResources().getStringArray(R.array.network_quality_values);
                myNetworkQuality = Integer.parseInt(networkQuality[position]);
                // The selection that setSelection makes on opening, or any unchanged value, is
                // neither saved again nor restarts the stream.
                if (defaultNetworkQuality == myNetworkQuality) return;
                defaultNetworkQuality = myNetworkQuality;

                editorConfig.putInt("VBAN_RECEPTOR_DefaultNetworkQuality",myNetworkQuality);
                editorConfig.commit();

                RECEPTOR_StopAudioStream();
                VBAN_SetDefaultNetworkQuality(myNetworkQuality);
                RECEPTOR_StartAudioStream();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }


    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    protected void onStop()
    {
        super.onStop();

    }

    public String getWifiIpAddress()
    {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // getIpAddress returns the IPv4 address as an int, which Formatter renders in dotted form;
        // with no Wi-Fi address it shows 0.0.0.0.
        String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        VBANSettingIpAddress.setText(ip);
        return ip;
    }

    public native void RECEPTOR_SetMsDelay(int ms);
    /**
     * Implemented in vban-lib; the long results of stop and start are not read by this class.
     */
    public native long RECEPTOR_StopAudioStream();
    public native long RECEPTOR_StartAudioStream();
    public native void VBAN_SetDefaultPort(int port);
    public native void VBAN_SetDefaultNetworkQuality(int quality);


}
