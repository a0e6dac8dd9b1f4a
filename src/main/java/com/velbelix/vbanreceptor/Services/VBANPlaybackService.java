/*
 * Runs VBAN audio reception as an Android service that is driven by broadcasts instead of binding.
 * onCreate registers a receiver for the command action. Each broadcast's "command" extra picks a
 * start or stop routine, and those routines call the native library through its JNI entry points
 * in a fixed order.
 */
package com.velbelix.vbanreceptor.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

public class VBANPlaybackService extends Service {

    public static final String VBANRECEPTOR_SERVICECMD = "com.velbelix.vbanreceptorServices";
    public static final String CMDSTARTAUDIOSTREAM = "startAudioStream";
    public static final String CMDSTOPAUDIOSTREAM = "stopAudioStream";
    public static final String CMDSTART = "start";
    public static final String CMDSTOP = "stop";

    private SharedPreferences settingsVBANReceptor;
    private SharedPreferences.Editor editorConfig;

    static {
        // Loads the native library when the class is initialised, so it is present before any of
        // the native methods below can run.
        System.loadLibrary("vban-lib");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("VBAN SERVICE", "Create");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(VBANRECEPTOR_SERVICECMD);
        // The receiver stays registered for the whole life of the service, and onDestroy must
        // unregister this same instance.
        registerReceiver(mIntentReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mIntentReceiver);
        super.onDestroy();
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        Log.e("VBAN SERVICE", "onBind");
        // Returning null means clients cannot bind, so broadcasts are the only way to control the
        // service.
        return null;
    }

    // Appelle les fonctions natives selon la commande reçue.
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields null. Each test calls equals on the constant, so a null or
            // unknown command matches nothing and is ignored.
            String commandString = intent.getStringExtra("command");
            Log.e("VBAN SERVICE","Commande: " + commandString);

            // Selon la commande faire un truc
            if(CMDSTART.equals(commandString)) {
                startVBANAudio();
            }
            else if(CMDSTOP.equals(commandString)) {
                stopVBANAudio();
            }
            else if(CMDSTARTAUDIOSTREAM.equals(commandString)) {
                startVBANAudioStream();
            }
            else if(CMDSTOPAUDIOSTREAM.equals(commandString)) {
                stopVBANAudioStream();
            }
        }
    };

    // Fonctions portages
    private void startVBANAudio() {
        // Full start order is output library first, then receptor init, then the stream. The
        // native return codes are discarded.
        this.AUDIOOUT_InitLib();
        this.RECEPTOR_Init();
        this.RECEPTOR_StartAudioStream();
        Log.e("VBAN SERVICE","startVBANAudio");
    }
    private void stopVBANAudio() {
        // Teardown stops the stream before it releases the output library and then the receptor.
        this.RECEPTOR_StopAudioStream();
        this.AUDIOOUT_EndLib();
        this.RECEPTOR_End();
        Log.e("VBAN SERVICE","stopVBANAudio");
    }
    private void startVBANAudioStream() {
        // Calls no init, so it relies on an earlier start command having set up the native side.
        this.RECEPTOR_StartAudioStream();
    }
    private void stopVBANAudioStream() {
        this.RECEPTOR_StopAudioStream();
    }

    // Methodes JNI
    public native long RECEPTOR_StartAudioStream();
    public native long RECEPTOR_StopAudioStream();
    public native int AUDIOOUT_InitLib();
    public native int AUDIOOUT_EndLib();
    public native long RECEPTOR_Init();
    public native long RECEPTOR_End();

}
