/*
 * The television launch screen, with the same two-second flow as the phone splash. It shows the
 * shared splash layout, then a worker thread finishes this activity and opens MainActivity without
 * a transition animation. The splashThread field ensures only one such thread is ever started per
 * instance.
 */
package com.velbelix.vbanreceptor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class TVSplashScreenActivity extends AppCompatActivity {
    private Thread splashThread;
    private SharedPreferences.Editor editor;
    private PackageInfo pInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);

    }


    @Override
    public void onStart()
    {
        super.onStart();
        // Coming back within the two seconds keeps the first thread, so MainActivity opens once.
        if (splashThread != null) return;

        splashThread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // The thread waits on its own monitor with no notify anywhere, so only the
                    // 2000 ms timeout or an interrupt ends the wait.
                    synchronized (this)
                    {
                        wait(2000);
                    }
                }
                catch (InterruptedException ex){}

                finally
                {
                    // Running in finally means MainActivity is launched whether the wait times out
                    // or is interrupted.
                    Intent intent = new Intent();
                    intent.setClass(TVSplashScreenActivity.this, MainActivity.class);
                    TVSplashScreenActivity.this.overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    TVSplashScreenActivity.this.overridePendingTransition(0, 0);
                    // The splash finishes before MainActivity starts, so it is not left on the
                    // back stack for Back to return to.
                    TVSplashScreenActivity.this.finish();
                    TVSplashScreenActivity.this.startActivity(intent);
                }
            }
        };
        splashThread.start();

    }

}
