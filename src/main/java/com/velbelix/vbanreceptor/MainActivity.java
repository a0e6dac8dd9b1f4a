/*
 * Runs the receiver screen for network audio streams handled by a native library. It loads that
 * library, initialises and starts native playback, and drives gain, EQ, mono, mute, mode, port,
 * network quality and delay; each setting is pushed to native code and saved in shared
 * preferences. onCreate restores those preferences, configures and starts the native stream,
 * reapplies the parameters, and then starts three timers. A 500 ms timer refreshes the received
 * stream list, the selected stream's details and the callback timing, and two 50 ms timers poll
 * meter levels and the selected stream's error bits; each posts its view work through
 * runOnUiThread. onPause stops the two 50 ms timers and onResume restarts them, a headset receiver
 * re-routes and restarts the stream on plug changes, and onDestroy stops everything and ends the
 * native receiver.
 */
package com.velbelix.vbanreceptor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velbelix.vbanreceptor.IldevWidget.IldevBarGauge;
import com.velbelix.vbanreceptor.adapters.StreamListAdapter;
import com.velbelix.vbanreceptor.classes.VBANStream;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    // Index des paramètres du receptor
    private static final int RECEPTOR_PARAM_GAIN = 0;
    /**
     * These indices, starting with gain at 0, are the first argument of RECEPTOR_SetParameters and
     * RECEPTOR_GetParameters and name the native setting a value applies to. Reading a value back
     * for display must use the same index that was used to set it.
     */
    private static final int RECEPTOR_PARAM_MUTE = 1;
    private static final int RECEPTOR_PARAM_MONO = 2;
    private static final int RECEPTOR_PARAM_MODE = 3;
    private static final int RECEPTOR_PARAM_EQ1 = 4;
    private static final int RECEPTOR_PARAM_EQ2 = 5;
    private static final int RECEPTOR_PARAM_EQ3 = 6;

    // Bits d'erreur d'un stream VBAN
    private static final long VBAN_ERRORSTATUS_RUNMASK = 0xFFL;
    /**
     * Each of these single bits is tested against element 4 of the array returned by
     * VBAN_GetError_InStream in checkError, and each drives one LED: buffer drives overload,
     * corrupt drives corrupt, order drives disorder, missing drives missing, and feed drives
     * underrun.
     */
    private static final long VBAN_ERRORSTATUS_BUFFER = 0x10000L;
    private static final long VBAN_ERRORSTATUS_CORRUPT = 0x20000L;
    private static final long VBAN_ERRORSTATUS_ORDER = 0x40000L;
    private static final long VBAN_ERRORSTATUS_MISSING = 0x80000L;
    private static final long VBAN_ERRORSTATUS_FEED = 0x100000L;

    // UI Layout
    private LinearLayout VBANScreenLayout;
    private LinearLayout layoutVuMeters;
    private LinearLayout layoutLevelVuMeter;
    private LinearLayout layoutSettings;

    // Labels d'échelle des vumètres
    private TextView label0db;
    private TextView label12db;
    private TextView label24db;
    private TextView label36db;
    private TextView label48db;

    // Bouton Menu
    private Button VBANButtonMenu;

    // 8 vumètres UI
    private IldevBarGauge VBANvumeter1;
    private IldevBarGauge VBANvumeter2;
    private IldevBarGauge VBANvumeter3;
    private IldevBarGauge VBANvumeter4;
    private IldevBarGauge VBANvumeter5;
    private IldevBarGauge VBANvumeter6;
    private IldevBarGauge VBANvumeter7;
    private IldevBarGauge VBANvumeter8;

    // Gain slider UI
    private TextView VBANLabelValueGain;
    /**
     * Gain knob image. A vertical drag on it sets the gain, and updateDisplayGain rotates it to
     * match the value read back from native code.
     */
    private ImageView VBANGain;

    // EQ UI
    private ImageView VBANEqBass;
    private ImageView VBANEqMed;
    private ImageView VBANEqHigh;

    // leds UI état vban
    private TextView VBANLedRCV;
    private TextView VBANLedOverload;
    private TextView VBANLedCorrupt;
    private TextView VBANLedDisorder;
    private TextView VBANLedMissing;
    private TextView VBANLedUnderrun;

    // boutons pause et mode
    private ImageButton VBANButtonPause;
    private ImageButton VBANButtonMode;

    //bouton MONO / MUTE
    private Button VBANButtonMono;
    private Button VBANButtonMute;

    //LABEL/TEXTView affichage du profil Stream
    private TextView VBANStreamName;
    private TextView VBANValueIPFrom;
    private TextView VBANValueSampleRate;
    private TextView VBANValueNbChannel;
    private TextView VBANValueFormat;

    //Spinner profilName
    private Spinner VBANSpinnerStreamName;

    //Adapter pour le spinner
    private StreamListAdapter SpinnerStreamListAdapter;

    //variable settings Préference
    private SharedPreferences settingsVBANReceptor;
    //editeur Preference
    private SharedPreferences.Editor editorConfig;
    //variable gérant les options de réception VBAN par défaut
    private int defaultNetworkQuality;
    /**
     * Loaded from shared preferences in onCreate, with defaults 6980 for the port, 1 for network
     * quality and 0 for the delay. Only the network quality field is updated again later, by its
     * spinner listener. Port and delay edits go straight to preferences and native code.
     */
    private int defaultPort;
    private int defaultDelay;
    /**
     * Mono and mute each hold 0 or 1, are toggled by setMono and setMute, and are passed to native
     * code as floats.
     */
    private int stateMono;
    private int stateMute;
    /**
     * Mode index cycles from 0 to 3 in changeMode. updateViewChangeMode shows the first mode icon
     * for any value outside that range, for example one read from an edited preference.
     */
    private int indiceMode;

    // variable gain et équalizer
    private float _value0_paramGain;
    /**
     * Starting values for a knob drag. They are loaded from preferences at start and then
     * refreshed from native code on each touch down, so rotateButton computes the new value from
     * this base plus the total drag rather than from the previous move event.
     */
    private float _value0_paramEq1;
    private float _value0_paramEq2;
    private float _value0_paramEq3;

    // Variable pour la calcul de rotation lors du rotation du bouton
    private float _ratioGain;
    /**
     * Amount of dB applied per unit of translation in rotateButton, where one unit is ten pixels
     * of vertical drag. Both ratios are set once in onCreate from the screen height.
     */
    private float _ratioEq;

    /**
     * Composant de la couche Setting
     */
    private Button VBANCloseSettings;

    //Variable d'affichage des valeurs de mode blocDebugging
    private LinearLayout blocDebugging;

    //IP adresse du device courant
    private TextView vbanSettingIpAddress;

    // EditText du Port, Network Quality et de la synchro  de la couche setting
    private Spinner VBANEditDefaultNetworkQuality;
    private EditText VBANEditDefaultPort;
    private EditText VBANEditDefaultDelay;

    // Composant d'affichage du mode Debugging
    private TextView VBANDeviceBufferSize;
    private TextView VBANDeviceSR;
    private TextView VBANDisplayResolution;
    private TextView VBANDisplayDensity;
    private TextView VBANTimeInCallbackGood;
    private TextView VBANTimeInCallback10;
    private TextView VBANTimeInCallback50;
    private TextView VBANTimeInCallback100;
    private TextView VBANAvgTimeInCallback;
    /**
     * Composant de la couche Setting FIN
     */

    // Variable gestion du Timer
    private Timer timerUpdateVuMeter;
    /**
     * Polls error bits every 50 ms while not null. The start and stop helpers use null to mean not
     * running, so any code that cancels it must also clear the field.
     */
    private Timer timerCheckError;
    private Timer timerUpdateNbStream;
    /**
     * Replaced every 500 ms by updateNbStream with the array from native code. A tap on the stream
     * name builds the dropdown from whatever array is current at that moment.
     */
    private VBANStream[] listStream = null;        // liste des streams VBAN reçus
    /**
     * Restored from JSON in preferences at start and replaced only from the stream spinner.
     * updateNbStream refreshes its index, and checkError uses that index to read errors; a
     * negative index is treated as no stream.
     */
    private VBANStream streamSelected = null;

    //PREFERENCE AUDIO
    private int preferedSamplingRate;
    /**
     * Device output sample rate and buffer size, read from AudioManager properties at start and
     * again on headset plug events, and passed to native code before each start.
     */
    private int preferedBufferSize;

    //WIDTH AND HEIGHT
    private int width;
    private int height;
    /**
     * Holds densityDpi, the dots-per-inch value, not the scale factor. dp is derived from it by
     * dividing by 160.
     */
    private float density;
    /**
     * Screen width in density-independent pixels. It is used to detect wide but short screens and
     * is shown in the debugging block.
     */
    private int dp;
    private DisplayMetrics metrics;

    // API AudioManager
    private AudioManager am;

    /**
     * Registered in onCreate for headset plug broadcasts and unregistered first in onDestroy.
     */
    private AudioSettingsReceiver audioSettingsReceiver;

    // Receiver des branchements du casque
    private class AudioSettingsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent)   {
            // The filter built in onCreate holds only the headset plug action, and this check
            // ignores any other intent that still reaches the receiver.
            if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))   {
                // The state extra is 0 when unplugged and 1 when plugged. When the extra is
                // missing, the -1 default sends the event to the default branch.
                int state = intent.getIntExtra("state", -1);
                switch (state)    {
                    // Plug and unplug follow the same sequence: stop the stream, reread the
                    // preferred rate and buffer because the output may have changed, pass them to
                    // native code, pick the output device, then start again. Stopping first means
                    // the rate, buffer and device are all set before playback resumes.
                    case 0:
                    {
                        RECEPTOR_StopAudioStream();
                        preferedSamplingRate=Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
                        preferedBufferSize=Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
                        RECEPTOR_SetCurrentSamplingRate(preferedSamplingRate);
                        RECEPTOR_SetCurrentBufferSize(preferedBufferSize);
                        setDefaultDeviceAudio();
                        RECEPTOR_StartAudioStream();
                        Log.d("VBAN", "Headset is unplugged");
                        break;

                    }
                    case 1:
                    {
                        RECEPTOR_StopAudioStream();
                        preferedSamplingRate=Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
                        preferedBufferSize=Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
                        RECEPTOR_SetCurrentSamplingRate(preferedSamplingRate);
                        RECEPTOR_SetCurrentBufferSize(preferedBufferSize);
                        setDefaultDeviceAudio();
                        RECEPTOR_StartAudioStream();
                        Log.d("VBAN", "Headset is plugged");
                        break;
                    }
                    // For an unknown state the audio properties are not reread; only the output
                    // device is chosen again before the restart.
                    default:
                        RECEPTOR_StopAudioStream();
                        setDefaultDeviceAudio();
                        RECEPTOR_StartAudioStream();
                        Log.d("VBAN", "I have no idea what the headset state is");
                }
            }
        }
    }

    //Chargement Library static de la VBAN library JNI Native
    static {
        // Loads the native library when the class is initialised, before any native method below
        // can be called. If the library cannot be found, initialisation fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("vban-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        //Assoc audioSettings observer service
        audioSettingsReceiver = new AudioSettingsReceiver();
        // Headset plug is a sticky broadcast, so registering can deliver the current state soon
        // after onCreate returns, which runs one stop-and-start cycle of the stream.
        final IntentFilter theFilter = new IntentFilter(android.content.Intent.ACTION_HEADSET_PLUG);
        this.registerReceiver(audioSettingsReceiver, theFilter);

        //Assoc UI To Object
        settingsVBANReceptor = getSharedPreferences("VELBELIX_VBAN_Receptor_pref_file", Context.MODE_PRIVATE);
        // One editor serves the whole activity. Every change below puts a value and commits at
        // once, so each write to preferences is synchronous on the calling thread.
        editorConfig = settingsVBANReceptor.edit();
        // Assoc UI To Object
        VBANScreenLayout = findViewById(R.id.VBANScreenLayout);
        layoutVuMeters = findViewById(R.id.layoutVuMeters);
        layoutLevelVuMeter = findViewById(R.id.layoutLevelVuMeter);
        layoutSettings = findViewById(R.id.activity_settings);

        // labels d'échelle Assoc UI To Object
        label0db = findViewById(R.id.label0db);
        label12db = findViewById(R.id.label12db);
        label24db = findViewById(R.id.label24db);
        label36db = findViewById(R.id.label36db);
        label48db = findViewById(R.id.label48db);

        // 8 vumètres Assoc UI To Object
        VBANvumeter1 = findViewById(R.id.vumeter1);
        VBANvumeter2 = findViewById(R.id.vumeter2);
        VBANvumeter3 = findViewById(R.id.vumeter3);
        VBANvumeter4 = findViewById(R.id.vumeter4);
        VBANvumeter5 = findViewById(R.id.vumeter5);
        VBANvumeter6 = findViewById(R.id.vumeter6);
        VBANvumeter7 = findViewById(R.id.vumeter7);
        VBANvumeter8 = findViewById(R.id.vumeter8);

        // leds Assoc UI To Object
        VBANLedRCV = findViewById(R.id.VBANLabelRcvLed);
        VBANLedOverload = findViewById(R.id.VBANLabelOverloadLed);
        VBANLedCorrupt = findViewById(R.id.VBANLabelCorruptLed);
        VBANLedDisorder = findViewById(R.id.VBANLabelDisorderLed);
        VBANLedMissing = findViewById(R.id.VBANLabelMissingLed);
        VBANLedUnderrun = findViewById(R.id.VBANLabelUnderrunLed);

        // Assoc UI bouton Menu
        VBANButtonMenu = findViewById(R.id.VBANButtonMenu);

        // Infos du stream Assoc UI To Object
        VBANValueIPFrom = findViewById(R.id.VBANValueIPFrom);
        VBANSpinnerStreamName = findViewById(R.id.VBANSpinnerStreamName);
        VBANStreamName = findViewById(R.id.VBANStreamName);
        VBANValueSampleRate = findViewById(R.id.VBANValueSampleRate);
        VBANValueNbChannel = findViewById(R.id.VBANValueNbChannel);
        VBANValueFormat = findViewById(R.id.VBANValueFormat);

        // Assoc UI To Object gain + EQ
        VBANLabelValueGain = findViewById(R.id.VBANLabelValueGain);
        VBANEqBass = findViewById(R.id.VBANEqBass);
        VBANEqMed = findViewById(R.id.VBANEqMed);
        VBANEqHigh = findViewById(R.id.VBANEqHigh);

        VBANGain = findViewById(R.id.VBANGain);

        // Assoc UI To Object mode + mono + mute + pause
        VBANButtonPause = findViewById(R.id.VBANButtonPause);
        VBANButtonMode = findViewById(R.id.VBANButtonMode);
        VBANButtonMono = findViewById(R.id.VBANButtonMono);
        VBANButtonMute = findViewById(R.id.VBANButtonMute);

        // Assoc audio manager
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        //assoc preferedSamplingRate && preferedBufferSize to AudioManager params
        preferedSamplingRate=Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        // Both values are read before the native stream is configured, so the rate and buffer
        // setters below receive the device's preferred values. The settings layer also shows them.
        preferedBufferSize=Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        Log.e("VBAN","sampleRate: "+preferedSamplingRate+" bufferSize: "+preferedBufferSize);

        // Interroge le support low latency / pro audio (résultats non utilisés)
        getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
        getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);

        //récup taille
        metrics = getResources().getDisplayMetrics();
        density = metrics.densityDpi;
        width=metrics.widthPixels;
        height=metrics.heightPixels;
        //ratioGain
        _ratioGain = 36.0f / (height * 0.025f);
        // Both ratios scale with screen height, so the same fraction of the screen gives the same
        // change on any device. Example with height 1920: height * 0.025 is 48, so _ratioGain is
        // 0.75 and _ratioEq is 0.25. rotateButton then turns a 480 pixel drag, a quarter of the
        // height, into 36 dB of gain or 12 dB of EQ.
        _ratioEq = 12.0f / (height * 0.025f);
        Log.e("VBAN", "Height: " + height + " ratioGain: " + _ratioGain + "  ratioEq: " + _ratioEq);
        // Divides the pixel width by the scale factor densityDpi/160. Example: 1080 pixels at 480
        // dpi gives 1080 / 3 = 360 dp.
        dp = (int)(width / (density/160.0f));
        // Écran large mais peu haut : réduit la zone des vumètres
        if (dp>=720 && height<1000){
            // On a screen at least 720 dp wide and under 1000 pixels high, both meter layouts lose
            // 100 pixels of height. The scale labels then move up by 2 pixels for 0 dB and by 26
            // pixels for each of the other four.
            ViewGroup.LayoutParams layoutParams = layoutVuMeters.getLayoutParams();
            layoutParams.height -= 100;
            layoutVuMeters.setLayoutParams(layoutParams);

            layoutParams = layoutLevelVuMeter.getLayoutParams();
            layoutParams.height -= 100;
            layoutLevelVuMeter.setLayoutParams(layoutParams);

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) label0db.getLayoutParams();
            mlp.setMargins(mlp.leftMargin, mlp.topMargin-2, mlp.rightMargin, mlp.bottomMargin);
            label0db.setLayoutParams(mlp);

            mlp = (ViewGroup.MarginLayoutParams) label12db.getLayoutParams();
            mlp.setMargins(mlp.leftMargin, mlp.topMargin-26, mlp.rightMargin, mlp.bottomMargin);
            label12db.setLayoutParams(mlp);

            mlp = (ViewGroup.MarginLayoutParams) label24db.getLayoutParams();
            mlp.setMargins(mlp.leftMargin, mlp.topMargin-26, mlp.rightMargin, mlp.bottomMargin);
            label24db.setLayoutParams(mlp);

            mlp = (ViewGroup.MarginLayoutParams) label36db.getLayoutParams();
            mlp.setMargins(mlp.leftMargin, mlp.topMargin-26, mlp.rightMargin, mlp.bottomMargin);
            label36db.setLayoutParams(mlp);

            mlp = (ViewGroup.MarginLayoutParams) label48db.getLayoutParams();
            mlp.setMargins(mlp.leftMargin, mlp.topMargin-26, mlp.rightMargin, mlp.bottomMargin);
            label48db.setLayoutParams(mlp);

        }

        // Récup les infos de la dernière session paramétrage Settings Réception VBAN
        defaultNetworkQuality = settingsVBANReceptor.getInt("VBAN_RECEPTOR_DefaultNetworkQuality", 1);
        // These keys are the same ones the listeners and setters write, so renaming a key means
        // changing both places.
        defaultPort = settingsVBANReceptor.getInt("VBAN_RECEPTOR_DefaultPort", 6980);
        defaultDelay = settingsVBANReceptor.getInt("VBAN_RECEPTOR_DefaultDelay", 0);
        stateMono = settingsVBANReceptor.getInt("VBAN_RECEPTOR_mono", 0);
        stateMute = settingsVBANReceptor.getInt("VBAN_RECEPTOR_mute", 0);
        indiceMode = settingsVBANReceptor.getInt("VBAN_RECEPTOR_mode", 0);
        // The mono, mute and mode views are already bound above, so their look can be set from the
        // restored states before native code is configured.
        updateViewMono();
        updateViewMute();
        updateViewChangeMode();

        //Gain / EQ
        _value0_paramGain = settingsVBANReceptor.getFloat("VBAN_RECEPTOR_levelGain", 0);
        // Gain and the three EQ bands default to 0 dB when no preference exists. They reach native
        // code only after RECEPTOR_Init below.
        _value0_paramEq1 = settingsVBANReceptor.getFloat("VBAN_RECEPTOR_EQ1", 0);
        _value0_paramEq2 = settingsVBANReceptor.getFloat("VBAN_RECEPTOR_EQ2", 0);
        _value0_paramEq3 = settingsVBANReceptor.getFloat("VBAN_RECEPTOR_EQ3", 0);


        ////Init du receptor VBAN
        RECEPTOR_Init();
        // RECEPTOR_Init, on the line above, comes before every other native call. Port and network
        // quality are set before the first RECEPTOR_StartAudioStream; the settings listeners keep
        // the same rule by stopping the stream first.
        VBAN_SetDefaultPort(defaultPort);
        VBAN_SetDefaultNetworkQuality(defaultNetworkQuality);

        // API 27 and later select audio API 0x02 and route to an output chosen by
        // setDefaultDeviceAudio. Older versions select 0x01, and no device is chosen here.
        if (Build.VERSION.SDK_INT >= 27){
            RECEPTOR_SetAudioApi(0x02);
            setDefaultDeviceAudio();
        }    else {
            RECEPTOR_SetAudioApi(0x01);
        }
        // Rate and buffer must be set before the stream starts on the line after.
        RECEPTOR_SetCurrentSamplingRate(preferedSamplingRate);
        RECEPTOR_SetCurrentBufferSize(preferedBufferSize);
        RECEPTOR_StartAudioStream();
        // Parameters are applied after the stream has started. Mono, mute and mode are ints
        // widened to float for the native setter.
        RECEPTOR_SetParameters(RECEPTOR_PARAM_GAIN, _value0_paramGain);
        RECEPTOR_SetParameters(RECEPTOR_PARAM_EQ1, _value0_paramEq1);
        RECEPTOR_SetParameters(RECEPTOR_PARAM_EQ2, _value0_paramEq2);
        RECEPTOR_SetParameters(RECEPTOR_PARAM_EQ3, _value0_paramEq3);
        RECEPTOR_SetParameters(RECEPTOR_PARAM_MONO, stateMono);
        RECEPTOR_SetParameters(RECEPTOR_PARAM_MUTE, stateMute);
        RECEPTOR_SetParameters(RECEPTOR_PARAM_MODE, indiceMode);
        // The knobs are drawn from values read back from native code, so these calls must come
        // after the parameters are set.
        updateDisplayGain(VBANGain);
        updateDisplayEq(VBANEqBass);
        updateDisplayEq(VBANEqMed);
        updateDisplayEq(VBANEqHigh);
        // The delay is applied last, while the stream is already running. The delay listener also
        // applies it live, without a restart.
        RECEPTOR_SetMsDelay(defaultDelay);

        //Récup le dernier stream utilisé dans les préférences streamSelected;
        streamSelected = null;
        // The spinner listener stores the selection as JSON. A parse error or a bad number in it
        // is printed and leaves streamSelected null, so the screen starts with no stream chosen.
        String streamSelectedString = settingsVBANReceptor.getString("VBAN_RECEPTOR_StreamSelected", "");
        if (streamSelectedString != "") {
            try {
                JSONObject json = new JSONObject(streamSelectedString);
                streamSelected = new VBANStream(json);
                if (streamSelected != null) {
                    // Asks native code to listen to the saved stream by name and IP before that
                    // stream has appeared in any list. Its index stays as the JSON constructor set
                    // it until updateNbStream finds the matching entry.
                    VB_SelectStreamToListen(streamSelected.getStreamName(), streamSelected.getStreamIp());
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // This timer is not among stopAllTimer's, so onPause does not stop it: the stream list, the
        // RCV LED and the callback stats keep refreshing every 500 ms even while paused. onDestroy
        // cancels it.
        timerUpdateNbStream = new Timer();
        // Runs with no initial delay on the Timer's own thread; updateNbStream moves its work onto
        // the UI thread.
        timerUpdateNbStream.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateNbStream();
            }
        }, 0, 500);

        // Création des Timers
        timerUpdateVuMeter = null;
        // Both fields start null, so startAllTimer creates both timers; null is the not-running
        // marker the start methods check.
        timerCheckError = null;
        startAllTimer();

        // UI actions et settings
        createActionUI();
        // The 500 ms timer's first refresh is posted to the UI thread, which stays busy until
        // onCreate returns. The callback statistics views bound here therefore exist before that
        // refresh runs.
        createSettingUI();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreates the two 50 ms timers that onPause stopped; on the first resume after onCreate
        // they already exist and nothing changes. The IP address is read here because
        // createSettingUI has already bound the label it writes to.
        restartAllTimer();
        // Récupère l'adresse IP WiFi locale
        this.getWifiIpAddress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the meter and error timers stop here. The stream keeps playing, and the 500 ms
        // stream list timer keeps running.
        stopAllTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before the stream is stopped, so a headset event can no longer
        // restart audio during teardown.
        unregisterReceiver(audioSettingsReceiver);
        super.onDestroy();
        stopAllTimer();
        timerUpdateNbStream.cancel();
        // The stream is stopped before RECEPTOR_End is called.
        RECEPTOR_StopAudioStream();
        RECEPTOR_End();
    }


    // Gestion du bouton return
    @Override
    public void onBackPressed() {
        // Back hides the settings layer first when it is showing. Only when the layer is hidden
        // does the activity handle back normally.
        if (layoutSettings.getVisibility() == View.VISIBLE)
            layoutSettings.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }

    ///////////////////////////////////////////////////////////////////////////
    //  TIMER
    //////////////////
    //  Gestion des différents TIMER
    //////////////////

    // Gestion du timer pour l'update du vumètre
    private void stopTimerUpdateVuMeter() {
        Log.e("VBAN", "Stop TIMER UpdateVuMeter");
        // Null means not running. Clearing the field lets startTimerUpdateVumeter create a new
        // Timer, which is required because a cancelled Timer cannot schedule tasks again.
        if(timerUpdateVuMeter != null) {
            timerUpdateVuMeter.cancel();
            timerUpdateVuMeter = null;
        }
    }

    private void startTimerUpdateVumeter() {
        Log.e("VBAN", "Start TIMER UpdateVuMeter");
        // Does nothing when a timer already exists, so repeated calls never stack timers.
        if(timerUpdateVuMeter == null) {
            timerUpdateVuMeter = new Timer();
            // Polls levels every 50 ms, twenty times a second, starting at once, on the Timer's
            // own thread.
            timerUpdateVuMeter.scheduleAtFixedRate(new TimerTask(){
                @Override
                public void run(){
                    updateDisplayVuMeter();
                }
            }, 0, 50);
        }
    }

    private void restartTimerUpdateVumeter() {
        Log.e("VBAN", "Restart TIMER UpdateVuMeter");
        // Stopping and then starting always yields a fresh Timer, even when one is already
        // running.
        stopTimerUpdateVuMeter();
        startTimerUpdateVumeter();
    }

    // Gestion du timer pour l'update des informations d'erreurs
    private void stopTimerCheckError() {
        Log.e("VBAN", "Stop TIMER CheckError");
        if(timerCheckError != null) {
            timerCheckError.cancel();
            timerCheckError = null;
       }
    }

    private void startTimerCheckError() {
        Log.e("VBAN", "Start TIMER CheckError");
        // Uses the same null guard as the meter timer. Pausing playback does not stop this timer;
        // only onPause and onDestroy do.
        if(timerCheckError == null) {
            timerCheckError = new Timer();
            timerCheckError.scheduleAtFixedRate(new TimerTask(){
                @Override
                public void run(){
                    checkError();
                    }
            }, 0, 50);
        }
    }

    private void restartTimerCheckError() {
        Log.e("VBAN", "Restart TIMER CheckError");
        stopTimerCheckError();
        startTimerCheckError();
    }

    // Gestion de tous les timers
    private void startAllTimer() {
        // Called once in onCreate and twice by restartAllTimer. Each start method does nothing for
        // a timer that is already running.
        startTimerUpdateVumeter();
        startTimerCheckError();
    }

    private void stopAllTimer() {
        stopTimerUpdateVuMeter();
        stopTimerCheckError();
    }

    public void restartAllTimer() {
        // On the second run both fields are already set, so nothing new is created; the net effect
        // is one start of any stopped timer.
        startAllTimer();
        startAllTimer();
    }

    ///////////////////////////////////////////////////////////////////////////
    //  SET USER INTERFACE
    //////////////////
    //  Gestion des actions et du visuel de la UI
    //////////////////

    //Setting
    private void createSettingUI()    {

        //Assoc Couche Settings Interface graphique
        blocDebugging = findViewById(R.id.blocDebugging);
        VBANCloseSettings = findViewById(R.id.VBANButtonCloseSetting);
        vbanSettingIpAddress = findViewById(R.id.VBANSettingIpAddress);
        VBANEditDefaultPort = findViewById(R.id.VBANSettingPort);
        VBANEditDefaultDelay = findViewById(R.id.VBANSettingSynchro);
        VBANEditDefaultNetworkQuality = findViewById(R.id.VBANSettingNetworkQuality);

        VBANDeviceSR = findViewById(R.id.VBANDeviceSR);
        VBANDeviceBufferSize = findViewById(R.id.VBANDeviceBufferSize);
        VBANDisplayResolution = findViewById(R.id.VBANDisplayResolution);
        VBANDisplayDensity = findViewById(R.id.VBANDisplayDensity);
        VBANTimeInCallbackGood = findViewById(R.id.VBANTimeInCallbackGood);
        VBANTimeInCallback10 = findViewById(R.id.VBANTimeInCallback10);
        VBANTimeInCallback50 = findViewById(R.id.VBANTimeInCallback50);
        VBANTimeInCallback100 = findViewById(R.id.VBANTimeInCallback100);
        VBANAvgTimeInCallback = findViewById(R.id.VBANAvgTimeInCallback);

        // Affichage des infos couche SETTINGS
        VBANEditDefaultPort.setText("" + defaultPort);
        // The fields are filled before the text watchers are added below, so these setText calls
        // trigger no port change and no stream restart.
        VBANEditDefaultDelay.setText("" + defaultDelay);
        VBANDeviceSR.setText("" + preferedSamplingRate + " Hz");
        VBANDeviceBufferSize.setText("" + preferedBufferSize + " smp");
        VBANDisplayResolution.setText("Resolution: " + width + "x" + height);
        VBANDisplayDensity.setText("Density: " + dp);
        VBANTimeInCallbackGood.setText("Good : 0");
        VBANTimeInCallback10.setText("10% : 0");
        VBANTimeInCallback50.setText("50% : 0");
        VBANTimeInCallback100.setText("100% : 0");
        VBANAvgTimeInCallback.setText("AVG Time: 0 ms");

        // Closing only hides the overlay. Values typed in the fields have already been applied by
        // their watchers.
        VBANCloseSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutSettings.setVisibility(View.GONE);
            }
        });


        //Cache le block de debugging
        blocDebugging.setVisibility(View.GONE);

        // Event sur port // VBANEditDefaultPort // edTxtChange // TextWatcher // Listener
        VBANEditDefaultPort.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke. Empty text falls back to 6980, and anything that is not
                // a decimal int is left unapplied.
                int number = 6980;
                if (s.toString().isEmpty() == false) {
                    try {
                        number = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                }

                // Example: typing 6990 into an empty field fires this four times, applying 6, 69,
                // 699 and 6990 in turn. Each value is saved, and each causes a stop, a port change
                // and a start of the stream.
                editorConfig.putInt("VBAN_RECEPTOR_DefaultPort", number );
                editorConfig.commit();

                // The port changes only while the stream is stopped; the network quality listener
                // keeps the same stop, set, start order.
                RECEPTOR_StopAudioStream();
                VBAN_SetDefaultPort(number);
                RECEPTOR_StartAudioStream();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Event sur synchro // VBANEditDefaultDelay // edTxtChange // TextWatcher // Listener
         VBANEditDefaultDelay.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text means no delay, and anything that is not a decimal int is left
                // unapplied. The delay applies live, without restarting the stream.
                int number = 0;
                if (s.toString().isEmpty() == false) {
                    try {
                        number = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                }

                // The delay goes to native code before it is saved, on every keystroke.
                RECEPTOR_SetMsDelay(number);
                editorConfig.putInt("VBAN_RECEPTOR_DefaultDelay", number );
                editorConfig.commit();

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Event sur network quality // VBANEditDefaultNetworkQuality // Spinner // Listener
        VBANEditDefaultNetworkQuality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position selects an entry of the network_quality_values string array, and that
                // entry is parsed as the value sent to native code.
                int networkQuality = Integer.parseInt(getResources().getStringArray(R.array.network_quality_values)[position]);

                // Selecting the value already in use does nothing, so a re-selection causes no
                // restart. A different value is stored in the field, saved, and applied with the
                // stream stopped.
                if (defaultNetworkQuality != networkQuality) {
                    defaultNetworkQuality = networkQuality;
                    editorConfig.putInt("VBAN_RECEPTOR_DefaultNetworkQuality", networkQuality);
                    editorConfig.commit();

                    RECEPTOR_StopAudioStream();
                    VBAN_SetDefaultNetworkQuality(networkQuality);
                    RECEPTOR_StartAudioStream();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The stored quality is used directly as the spinner position; the listener then looks up
        // and parses the value at that position.
        VBANEditDefaultNetworkQuality.setSelection(defaultNetworkQuality);

    }

    private void createActionUI() {

        // Event sur le bouton pause/play Listener
        VBANButtonPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPause();

            }
        });


        // Event sur la rotation des EQ + GAIN
        VBANEqBass.setOnTouchListener(new View.OnTouchListener() {

            // Per-knob touch state. startPoint is fixed on ACTION_DOWN and movePoint follows the
            // finger, so rotateButton always measures the total drag from the press point.
            PointF startPoint = new PointF();
            PointF movePoint = new PointF();
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN :
                        // The drag base is read from native code at press time, not taken from the
                        // field, so a drag always starts from the value actually in effect,
                        // including right after a tap reset it.
                        _value0_paramEq1 = RECEPTOR_GetParameters(RECEPTOR_PARAM_EQ1);

                        startPoint.x    = event.getRawX();
                        startPoint.y    = event.getRawY();

                        break;
                    case MotionEvent.ACTION_MOVE:
                        movePoint.x    = event.getRawX();
                        movePoint.y    = event.getRawY();
                        rotateButton(v,startPoint,movePoint);

                        break;
                    case MotionEvent.ACTION_UP:
                        // A release at the same raw Y as the press counts as a tap and resets the
                        // knob to 0 dB. Any vertical movement, even one pixel, keeps the dragged
                        // value, and horizontal movement is ignored.
                        if (startPoint.y-event.getRawY() == 0.0f)
                            razButton(v);
                        break;
                }
                // Returning true claims the gesture, which is what lets the MOVE and UP events
                // reach this listener.
                return true;
            }
        });
        // Same gesture handling as the bass knob, with EQ2 as both the parameter and the drag
        // base.
        VBANEqMed.setOnTouchListener(new View.OnTouchListener() {

            PointF startPoint = new PointF();
            PointF movePoint = new PointF();
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN :
                        _value0_paramEq2 = RECEPTOR_GetParameters(RECEPTOR_PARAM_EQ2);

                        startPoint.x    = event.getRawX();
                        startPoint.y    = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        movePoint.x    = event.getRawX();
                        movePoint.y    = event.getRawY();
                        rotateButton(v,startPoint,movePoint);

                        break;
                    case MotionEvent.ACTION_UP:
                        if (startPoint.y-event.getRawY() == 0.0f)
                            razButton(v);
                        break;
                }
                return true;
            }
        });
        // Same gesture handling again, with EQ3 as both the parameter and the drag base.
        VBANEqHigh.setOnTouchListener(new View.OnTouchListener() {

            PointF startPoint = new PointF();
            PointF movePoint = new PointF();
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN :
                        _value0_paramEq3 = RECEPTOR_GetParameters(RECEPTOR_PARAM_EQ3);

                        startPoint.x    = event.getRawX();
                        startPoint.y    = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        movePoint.x    = event.getRawX();
                        movePoint.y    = event.getRawY();
                        rotateButton(v,startPoint,movePoint);

                        break;
                    case MotionEvent.ACTION_UP:
                        if (startPoint.y-event.getRawY() == 0.0f)
                            razButton(v);
                        break;
                }
                return true;
            }
        });
        // Gain uses the same gesture; rotateButton applies _ratioGain and the wider gain range to
        // it.
        VBANGain.setOnTouchListener(new View.OnTouchListener() {

            PointF startPoint = new PointF();
            PointF movePoint = new PointF();
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN :
                        _value0_paramGain = RECEPTOR_GetParameters(RECEPTOR_PARAM_GAIN);
                        startPoint.x    = event.getRawX();
                        startPoint.y    = event.getRawY();

                        break;
                    case MotionEvent.ACTION_MOVE:
                        movePoint.x    = event.getRawX();
                        movePoint.y    = event.getRawY();
                        rotateButton(v,startPoint,movePoint);

                        break;
                    case MotionEvent.ACTION_UP:
                        if (startPoint.y-event.getRawY() == 0.0f)
                            razButton(v);
                        break;
                }
                return true;
            }
        });

        // Event sur la sélection d'un stream Listener
        VBANSpinnerStreamName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                VBANStream stream = null;
                // position indexes the adapter's entries, the list as it was when the dropdown
                // opened. A stream with a negative index counts as no stream and clears the error
                // LEDs.
                if (parent.getCount() > 0) {
                    stream = (VBANStream) parent.getItemAtPosition(position);
                }
                if (stream != null)
                    Log.e("VBAN", "stream Index " + stream.getIndex());
                if (stream != null && stream.getIndex() >= 0) {

                    if (streamSelected != null) {
                        Log.e("VBAN", "stream Index " + stream.getIndex() + "    streamSelected index: " + streamSelected.getIndex());
                    } else {
                        Log.e("VBAN", "stream Index " + stream.getIndex() + "    streamSelected index: NULL");
                    }
                    // A new stream, or one that differs by VBANStream.equals, is sent to native
                    // code. Picking the same stream again skips that call but still rewrites the
                    // preference and refreshes the labels.
                    if (streamSelected == null) {
                        streamSelected = stream;
                        VB_SelectStreamToListen(streamSelected.getStreamName(), streamSelected.getStreamIp());
                    } else if (streamSelected.equals(stream) == false) {
                        streamSelected = stream;
                        VB_SelectStreamToListen(streamSelected.getStreamName(), streamSelected.getStreamIp());
                    }

                    // The JSON form is saved so that onCreate can rebuild the selection through
                    // the VBANStream JSON constructor on the next launch.
                    editorConfig.putString("VBAN_RECEPTOR_StreamSelected", streamSelected.getJsonString());
                    editorConfig.commit();

                    updateStreamInfo();

                } else {
                    razLedError();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Bouton menu qui ouvre le setting
        VBANButtonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onClick already runs on the UI thread, so runOnUiThread executes this change at
                // once rather than queueing it.
                runOnUiThread(new Runnable(){
                    public void run() {
                        layoutSettings.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        VBANStreamName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable(){
                    public void run() {
                        // A fresh adapter is built on each tap from the current listStream array,
                        // so the dropdown shows the streams known at that moment. performClick
                        // then opens it as if the spinner itself had been tapped.
                        SpinnerStreamListAdapter = new StreamListAdapter(MainActivity.this, R.id.VBANSpinnerStreamName, listStream);
                        VBANSpinnerStreamName.setAdapter(SpinnerStreamListAdapter);
                        VBANSpinnerStreamName.performClick();
                    }
                });
            }
        });

    }

    private void playPause() {
        // When playing, the meter timer is cancelled before the stream stops, and razVuMeter then
        // drops all eight meters to -48. When stopped, the stream starts and the meter timer is
        // created again. The error timer is left running in both cases.
        if (RECEPTOR_isPlaying()>0) {
            if(timerUpdateVuMeter != null) {
                timerUpdateVuMeter.cancel();
                timerUpdateVuMeter = null;
            }
            RECEPTOR_StopAudioStream();
            razVuMeter();
        } else {
            RECEPTOR_StartAudioStream();
            startTimerUpdateVumeter();
        }
        // The button icon follows the native playing state read after the change, not a local
        // flag.
        updateDisplayPlayPause();
    }

    /**
     * Its public signature with a View parameter is the one a layout onClick attribute requires.
     * It toggles between 0 and 1, applies the new state, redraws the button, then saves.
     */
    public void setMono(View view){
        if (stateMono == 1) {
            stateMono = 0;
        } else {
            stateMono = 1;
        }
        RECEPTOR_SetParameters(RECEPTOR_PARAM_MONO, stateMono);
        updateViewMono();
        editorConfig.putInt("VBAN_RECEPTOR_mono", stateMono);
        editorConfig.commit();
    }
    private void updateViewMono() {
        if (stateMono == 1){
            VBANButtonMono.setTextColor(ContextCompat.getColor(MainActivity.this,R.color.VBAN_COLOR_MONO_ON));
            VBANButtonMono.setBackgroundResource(R.drawable.vban_button_border_blue);

        } else {
            VBANButtonMono.setTextColor(ContextCompat.getColor(MainActivity.this,R.color.vban_textColor));
            VBANButtonMono.setBackgroundResource(R.drawable.vban_button_border);
        }
    }

    public void setMute(View view){
        if (stateMute == 1) {
            stateMute = 0;
        } else {
            stateMute = 1;
        }
        RECEPTOR_SetParameters(RECEPTOR_PARAM_MUTE, stateMute);
        updateViewMute();
        editorConfig.putInt("VBAN_RECEPTOR_mute", stateMute);
        editorConfig.commit();
    }
    private void updateViewMute() {
        if (stateMute==1){
            VBANButtonMute.setTextColor(ContextCompat.getColor(MainActivity.this,R.color.VBAN_COLOR_MUTE_ON));
            VBANButtonMute.setBackgroundResource(R.drawable.vban_button_border_red);
        } else {
            VBANButtonMute.setTextColor(ContextCompat.getColor(MainActivity.this,R.color.vban_textColor));
            VBANButtonMute.setBackgroundResource(R.drawable.vban_button_border);
        }
    }

    public void changeMode(View view){
        indiceMode++;
        // Example: from mode 3 the increment gives 4, which wraps to 0, so repeated taps cycle 0,
        // 1, 2, 3, 0.
        if (indiceMode==4) {
            indiceMode=0;
        }
        updateViewChangeMode();
        RECEPTOR_SetParameters(RECEPTOR_PARAM_MODE, indiceMode);
        editorConfig.putInt("VBAN_RECEPTOR_mode", indiceMode);
        editorConfig.commit();
    }
    public void updateViewChangeMode(){
        switch (indiceMode) {
            case 0:
                VBANButtonMode.setImageResource(R.drawable.mode1);
                break;
            case 1:
                VBANButtonMode.setImageResource(R.drawable.mode2);
                break;
            case 2:
                VBANButtonMode.setImageResource(R.drawable.mode3);
                break;
            case 3:
                VBANButtonMode.setImageResource(R.drawable.mode4);
                break;
            // Any index outside 0 to 3 shows the first mode icon.
            default:
                VBANButtonMode.setImageResource(R.drawable.mode1);
                break;
        }
    }

    /**
     * Called on a tap. It sets the tapped knob to 0 dB in native code, redraws it from the
     * read-back value and saves 0. A view that is none of the four knobs is ignored.
     */
    public void razButton(View view) {
        Log.e("VBAN" , "razButton");
        if (view == VBANGain) {
            RECEPTOR_SetParameters(RECEPTOR_PARAM_GAIN, 0.0f );
            updateDisplayGain(view);
            editorConfig.putFloat("VBAN_RECEPTOR_levelGain", 0.0f);
            editorConfig.commit();

        } else if (view == VBANEqBass) {
            RECEPTOR_SetParameters(RECEPTOR_PARAM_EQ1, 0.0f );
            updateDisplayEq(view);
            editorConfig.putFloat("VBAN_RECEPTOR_EQ1", 0.0f);
            editorConfig.commit();

        } else if (view == VBANEqMed) {
            RECEPTOR_SetParameters(RECEPTOR_PARAM_EQ2, 0.0f );
            updateDisplayEq(view);
            editorConfig.putFloat("VBAN_RECEPTOR_EQ2", 0.0f);
            editorConfig.commit();

        } else if (view == VBANEqHigh) {
            RECEPTOR_SetParameters(RECEPTOR_PARAM_EQ3, 0.0f );
            updateDisplayEq(view);
            editorConfig.putFloat("VBAN_RECEPTOR_EQ3", 0.0f);
            editorConfig.commit();

        }
    }

    private void rotateButton(View v, PointF startPoint, PointF movePoint) {
        // translation is the vertical drag divided by 10, positive when the finger moves down. The
        // value is the base minus translation times the ratio, so dragging up raises it. Example:
        // base 0 dB, _ratioGain 0.75, and a drag 100 pixels up give translation -10 and a gain of
        // 7.5 dB.
        float translation = - ( startPoint.y - movePoint.y ) / 10;
        Log.e("VBAN" , "translation : " + translation);
        if(v == VBANEqBass || v == VBANEqMed || v == VBANEqHigh) {
            float value = 0.0f;
            if (v == VBANEqBass)
                value = _value0_paramEq1 - translation * _ratioEq;
            else if (v == VBANEqMed)
                value = _value0_paramEq2 - translation * _ratioEq;
            else if (v == VBANEqHigh)
                value = _value0_paramEq3 - translation * _ratioEq;

            // EQ borné entre -12 et +12 dB
            if (value < -12.0f) value = -12.0f;
            // Example: an EQ band at 10 dB dragged up far enough to compute 15 dB is stored as 12
            // dB. The clamped value is the one saved, so values written here stay within -12 to
            // +12.
            if (value > 12.0f) value = 12.0f;

            // Every move event sets the native parameter and commits preferences, so a single drag
            // writes many times.
            if (v == VBANEqBass) {
                RECEPTOR_SetParameters(RECEPTOR_PARAM_EQ1, value);
                editorConfig.putFloat("VBAN_RECEPTOR_EQ1", value);
                editorConfig.commit();

            } else if (v == VBANEqMed) {
                RECEPTOR_SetParameters(RECEPTOR_PARAM_EQ2, value);
                editorConfig.putFloat("VBAN_RECEPTOR_EQ2", value);
                editorConfig.commit();
            } else if (v == VBANEqHigh) {
                RECEPTOR_SetParameters(RECEPTOR_PARAM_EQ3, value);
                editorConfig.putFloat("VBAN_RECEPTOR_EQ3", value);
                editorConfig.commit();
            }
            updateDisplayEq(v);
        } else if (v == VBANGain) {
            // The gain range is -60 to +12 dB, wider than the plus or minus 12 dB of the EQ bands.
            float value = _value0_paramGain -  translation * _ratioGain;
            // Gain borné entre -60 et +12 dB
            if (value < -60.0f) value = -60.0f;
            if (value > 12.0f) value = 12.0f;
            RECEPTOR_SetParameters(RECEPTOR_PARAM_GAIN, value);
            editorConfig.putFloat("VBAN_RECEPTOR_levelGain", value);
            editorConfig.commit();
            updateDisplayGain(v);
        }
    }

    private void updateDisplayGain(View v) {
        ImageView knob = (ImageView)v;

        float r = 0.0f;
        float rmin = 0.0f;
        float rmax = 0.0f;
        float rotation = 0.0f;

        // The gain is read back from native code, negated into r, mapped onto an angle in radians
        // and converted to degrees. Worked values: 0 dB gives about -2.5 degrees and +12 dB about
        // 25 degrees. -60 dB first comes out negative, is wrapped by adding 2π, and ends near 220
        // degrees.
        float gain  =  RECEPTOR_GetParameters(RECEPTOR_PARAM_GAIN);

        // Only the gain knob sets a range here, and every call in this class passes VBANGain.
        if (knob == VBANGain) {
            r = - gain;
            rmin = -60;
            rmax = 12;
        }
        // Angle du bouton en radians
        rotation = 3.9269907f - (r - rmin)*(2.8797932f/(rmax-rmin));

        // A negative angle is wrapped into 0 to 2π before the quarter-turn offset is subtracted.
        if (rotation < 0)
            rotation = (float)(rotation + 2 * Math.PI);
        rotation -= (float)(Math.PI / 2);
        knob.setRotation((float)(rotation * (180 / Math.PI)));
        // Locale.US keeps a dot as the decimal separator whatever the device locale, for example
        // 7.50.
        VBANLabelValueGain.setText(String.format(Locale.US, "%.2f", gain));
        // Positive gain shows red, negative gain shows green, and exactly 0 shows the neutral
        // colour with the off knob image.
        if (gain > 0.0f){
            VBANLabelValueGain.setTextColor(ContextCompat.getColor(MainActivity.this,R.color.VBAN_COLOR_LABEL_RED));
            knob.setImageResource(R.drawable.btn_equal_on);
        } else if (gain < 0.0f){
            VBANLabelValueGain.setTextColor(ContextCompat.getColor(MainActivity.this,R.color.VBAN_COLOR_LABEL_GREEN));
            knob.setImageResource(R.drawable.btn_equal_on);
        } else {
            VBANLabelValueGain.setTextColor(ContextCompat.getColor(MainActivity.this,R.color.vban_textColor));
            knob.setImageResource(R.drawable.btn_equal_off);
        }
    }

    private void updateDisplayEq(View v) {
        // r is 3π/2 here and takes the place of the span constant used for gain. Worked values: 0
        // dB gives 0 degrees and +12 dB gives 135 degrees. -12 dB wraps to 225 degrees, the same
        // as -135, so the knob swings symmetrically around its unrotated position.
        float r = (float)(- Math.PI/2 + 2 * Math.PI);
        ImageView knob = (ImageView)v;

        float rmin = 0.0f;
        float rmax = 0.0f;
        float rotation = 0.0f;
        float value =0.0f;

        if(v == VBANEqBass) {
            value  = RECEPTOR_GetParameters(RECEPTOR_PARAM_EQ1);
            // The value is negated before mapping, as for gain, so a positive EQ value rotates the
            // knob clockwise.
            value = -value;
            rmin = -24.0f/2;
            rmax = 24.0f/2;
        } else if(v == VBANEqMed) {
            value  = RECEPTOR_GetParameters(RECEPTOR_PARAM_EQ2);
            value = -value;
            rmin = -24.0f/2;
            rmax = 24.0f/2;
        } else if(v == VBANEqHigh) {
            value  = RECEPTOR_GetParameters(RECEPTOR_PARAM_EQ3);
            value = -value;
            rmin = -24.0f/2;
            rmax = 24.0f/2;
        }
        // Angle du bouton en radians
        rotation = 3.9269907f - (value - rmin)*(r/(rmax-rmin));

        if (rotation < 0)
            rotation = (float)(rotation + 2 * Math.PI);
        rotation -= (float)(Math.PI / 2);
        knob.setRotation((float)(rotation * (180 / Math.PI)));

        // value holds the negated EQ, so this still tests for any non-zero EQ setting.
        if (value != 0.0f){
            knob.setImageResource(R.drawable.btn_equal_on);
        } else {
            knob.setImageResource(R.drawable.btn_equal_off);
        }
    }

    private void updateDisplayPlayPause() {
        // Shows pause while native code reports playing, and a green play button otherwise.
        if (RECEPTOR_isPlaying()>0) {
            VBANButtonPause.setImageResource(R.drawable.pause);
            VBANButtonPause.setBackgroundResource(R.drawable.vban_button_border);
        } else {
            VBANButtonPause.setImageResource(R.drawable.play_green);
            VBANButtonPause.setBackgroundResource(R.drawable.vban_button_border_green);
        }
    }

    private void updateStreamInfo() {
        // With no selection, only the name and source labels are reset; rate, channels and format
        // keep their last text.
        if (streamSelected != null){
            VBANStreamName.setText(streamSelected.getStreamName());
            VBANValueIPFrom.setText(streamSelected.getStreamIp());
            VBANValueSampleRate.setText(streamSelected.getStreamSamplingRate() + " Hz");
            VBANValueNbChannel.setText(streamSelected.getStreamNbChannel() + "");
            VBANValueFormat.setText(streamSelected.getStringFormat());
        } else {
            VBANStreamName.setText("Select stream");
            VBANValueIPFrom.setText("Select Stream");
        }
    }

    private void updateNbStream() {
        // Called from the 500 ms timer thread. Every native read and view update below runs on the
        // UI thread inside this runnable.
        MainActivity.this.runOnUiThread(new Runnable(){
            public void run() {
                int number = VBAN_GetStreamList_Number();
                // listStream is replaced on every refresh; a tap on the stream name reads it when
                // building the dropdown.
                listStream = VB_getListStream();
                // The RCV LED is green for one or more streams and black for none, and its text
                // shows the count.
                if (number>0)
                    VBANLedRCV.setBackgroundResource(R.drawable.vban_led_green);
                else
                    VBANLedRCV.setBackgroundResource(R.drawable.vban_led_black);
                VBANLedRCV.setText("" + number);

                // The saved selection keeps its own object. Its index and details are refreshed
                // from the entry in the new list that matches it by equals.
                if (streamSelected != null) {
                    for (int i = 0; i < listStream.length; i++) {
                        if (streamSelected.equals(listStream[i])){
                            streamSelected.updateStreamInfo(listStream[i]);
                        }
                    }
                }

                // The four counters appear in this order as Good, 10%, 50% and 100%, followed by
                // the average in ms with two decimals.
                int timeInCallback[] = RECEPTOR_GetTimeInCallback();
                VBANTimeInCallbackGood.setText("Good : "+timeInCallback[0]);
                VBANTimeInCallback10.setText("10% : "+timeInCallback[1]);
                VBANTimeInCallback50.setText("50% : "+timeInCallback[2]);
                VBANTimeInCallback100.setText("100% : "+timeInCallback[3]);
                float avgTime = RECEPTOR_GetAvgTimeInCallback();
                VBANAvgTimeInCallback.setText(String.format(Locale.US,"AVG Time: %.2f ms", avgTime));
                // The stream labels are redrawn on every cycle, so details refreshed from the new
                // list appear within 500 ms.
                updateStreamInfo();
            }
        });
    }

    /**
     * Each LED setter only swaps its background between red and black; checkError calls all five
     * every 50 ms.
     */
    private void setOverload(boolean status) {
        if (status)
            VBANLedOverload.setBackgroundResource(R.drawable.vban_led_red);
        else
            VBANLedOverload.setBackgroundResource(R.drawable.vban_led_black);
    }

    private void setCorrupt(boolean status) {
        if (status)
            VBANLedCorrupt.setBackgroundResource(R.drawable.vban_led_red);
        else
            VBANLedCorrupt.setBackgroundResource(R.drawable.vban_led_black);
    }

    private void setDisorder(boolean status) {
        if (status)
            VBANLedDisorder.setBackgroundResource(R.drawable.vban_led_red);
        else
            VBANLedDisorder.setBackgroundResource(R.drawable.vban_led_black);
    }

    private void setMissing(boolean status) {
        if (status)
            VBANLedMissing.setBackgroundResource(R.drawable.vban_led_red);
        else
            VBANLedMissing.setBackgroundResource(R.drawable.vban_led_black);
    }

    private void setUnderrun(boolean status) {
        if (status)
            VBANLedUnderrun.setBackgroundResource(R.drawable.vban_led_red);
        else
            VBANLedUnderrun.setBackgroundResource(R.drawable.vban_led_black);
    }

    private void updateDisplayVuMeter() {
        MainActivity.this.runOnUiThread(new Runnable(){
            public void run() {
                // levels is read at indices 0 to 7, one value per meter.
                float levels[] = RECEPTOR_GetLevel();
                VBANvumeter1.setLevel(levels[0]);
                VBANvumeter2.setLevel(levels[1]);
                VBANvumeter3.setLevel(levels[2]);
                VBANvumeter4.setLevel(levels[3]);
                VBANvumeter5.setLevel(levels[4]);
                VBANvumeter6.setLevel(levels[5]);
                VBANvumeter7.setLevel(levels[6]);
                VBANvumeter8.setLevel(levels[7]);
            }
        });
    }

    private void razVuMeter() {
        MainActivity.this.runOnUiThread(new Runnable(){
            public void run() {
                // Every meter gets -48, the same figure as the lowest scale label.
                VBANvumeter1.setLevel(-48.0f);
                VBANvumeter2.setLevel(-48.0f);
                VBANvumeter3.setLevel(-48.0f);
                VBANvumeter4.setLevel(-48.0f);
                VBANvumeter5.setLevel(-48.0f);
                VBANvumeter6.setLevel(-48.0f);
                VBANvumeter7.setLevel(-48.0f);
                VBANvumeter8.setLevel(-48.0f);
            }
        });
    }

    /**
     * Posted to the UI thread, so it can be called from either thread. It runs when no stream is
     * selected or the selected stream has a negative index.
     */
    private void razLedError() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VBANLedOverload.setBackgroundResource(R.drawable.vban_led_black);
                VBANLedCorrupt.setBackgroundResource(R.drawable.vban_led_black);
                VBANLedDisorder.setBackgroundResource(R.drawable.vban_led_black);
                VBANLedMissing.setBackgroundResource(R.drawable.vban_led_black);
                VBANLedUnderrun.setBackgroundResource(R.drawable.vban_led_black);
            }
        });
    }

    private void checkError() {
        MainActivity.this.runOnUiThread(new Runnable(){
            public void run() {
                // A null selection or a negative index turns all five LEDs off instead of reading
                // errors.
                if(streamSelected != null && streamSelected.getIndex() >= 0) {
                    int[] error = VBAN_GetError_InStream(streamSelected.getIndex());
                    // Example: if element 4 has both 0x20000 and 0x80000 set, the corrupt and
                    // missing LEDs go red and the other three go black.
                    if ((error[4] & VBAN_ERRORSTATUS_BUFFER) != 0)
                        setOverload(true);
                    else
                        setOverload(false);

                    if ((error[4] & VBAN_ERRORSTATUS_CORRUPT) != 0)
                        setCorrupt(true);
                    else
                        setCorrupt(false);

                    if ((error[4] & VBAN_ERRORSTATUS_ORDER) != 0)
                        setDisorder(true);
                    else
                        setDisorder(false);

                    if ((error[4] & VBAN_ERRORSTATUS_MISSING) != 0)
                        setMissing(true);
                    else
                        setMissing(false);

                    if ((error[4] & VBAN_ERRORSTATUS_FEED) != 0)
                        setUnderrun(true);
                    else
                        setUnderrun(false);
                } else {
                    razLedError();
                }
            }
        });
    }

    // Détecte un casque branché (filaire ou bluetooth)
    private boolean isHeadsetOn(Context context) {
        if (am == null) return false;

        // Before API 23 the legacy AudioManager queries are used. From API 23, output devices are
        // scanned for Bluetooth SCO, Bluetooth A2DP, wired headset or wired headphones.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return (am.isWiredHeadsetOn() ||
                    am.isBluetoothScoOn() ||
                    am.isBluetoothA2dpOn());
        }

        AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if(devices.length > 0) {

            for (AudioDeviceInfo device: devices) {

                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                        device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES )
                {
                    return true;
                }
            }
        }
        return false;
    }

    //Set audio device
    private void setDefaultDeviceAudio(){

        // Runs only above API 23; on older versions no device is chosen. With a headset, every
        // matching output is passed to RECEPTOR_SetAudioDeviceId in array order, so the last match
        // is the final call; without one, each built-in speaker is passed. If nothing matches, no
        // device call is made.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            boolean headphone = false;

            if (devices.length>0) {
                headphone = isHeadsetOn(this);
                if (headphone) {
                    for(AudioDeviceInfo device: devices) {

                        if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                                device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                                device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                                device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES )
                        {
                            RECEPTOR_SetAudioDeviceId(device.getId());

                        }
                    }
                } else {
                    for(AudioDeviceInfo device: devices) {
                        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                            RECEPTOR_SetAudioDeviceId(device.getId());

                        }
                    }
                }
            }
        }
    }

    /**
     * Called first in onCreate, before any other native call; its return value is not used.
     */
    public native long RECEPTOR_Init();

    public native void RECEPTOR_SetMsDelay(int delay);

    public native void RECEPTOR_SetCurrentSamplingRate(int sampleRate);

    public native void RECEPTOR_SetCurrentBufferSize(int bufferSize);

    public native void RECEPTOR_SetAudioDeviceId(int deviceId);

    public native void RECEPTOR_SetAudioApi(int api);

    /**
     * Start and stop bracket every change of port, network quality, rate, buffer or output device
     * in this class.
     */
    public native long RECEPTOR_StartAudioStream();

    public native long RECEPTOR_StopAudioStream();

    /**
     * Called last in onDestroy, after the stream has been stopped.
     */
    public native long RECEPTOR_End();

    /**
     * Returns the array of received streams that updateNbStream stores in listStream.
     */
    public native VBANStream[] VB_getListStream();

    /**
     * Takes the selected stream's index; element 4 of the result holds the error bits that
     * checkError tests.
     */
    public native int[] VBAN_GetError_InStream(int index);

    public native int VBAN_GetStreamList_Number();

    /**
     * Selects the stream by name and IP, not by index.
     */
    public native void VB_SelectStreamToListen(String streamName, String streamIp);

    public native String[] VB_getStreamInfo();

    /**
     * param is one of the RECEPTOR_PARAM indices.
     */
    public native int RECEPTOR_SetParameters(int param, float value);

    public native float RECEPTOR_GetParameters(int param);

    /**
     * A result greater than 0 means the stream is playing.
     */
    public native int RECEPTOR_isPlaying();

    public native int RECEPTOR_GetCurrentSamplingRate();

    /**
     * The result is read at indices 0 to 7, one value per meter.
     */
    public native float[] RECEPTOR_GetLevel();

    /**
     * The result is read at indices 0 to 3 for the four callback timing counters.
     */
    private native int[] RECEPTOR_GetTimeInCallback();

    private native float RECEPTOR_GetAvgTimeInCallback();

    public native void VBAN_SetDefaultNetworkQuality(int value);

    public native void VBAN_SetDefaultPort(int value);

    /**
     * Reads the Wi-Fi IPv4 address from the connection info, turns the int into dotted form with
     * Formatter.formatIpAddress, and writes it to the settings label.
     */
    public String getWifiIpAddress() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        String ipString = Formatter.formatIpAddress(ip);
        Log.i("VBAN", "***** IP=" + ipString);
        vbanSettingIpAddress.setText(ipString);

        return ipString;
    }

    /**
     * Walks every interface and its addresses in enumeration order and returns the first
     * non-loopback address, IPv4 or IPv6. It returns null when no such address exists or when the
     * interface list throws SocketException.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip =  inetAddress.getHostAddress();
                        Log.i("VBAN", "***** IP=" + ip);
                        return ip;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("VBAN", ex.toString());
        }
        return null;
    }

}
