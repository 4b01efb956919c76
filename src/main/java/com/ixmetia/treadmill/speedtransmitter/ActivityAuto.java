/*
 * Runs the screen for activityType 1. Like the ANT screen it starts BTLE_ServerService, shows
 * speed and cadence from ACTION_UPDATE_UI broadcasts and lets the user adjust and save the shared
 * static step length, but it opens no device search and does not broadcast the step length. A
 * partial wake lock taken in onCreate keeps the CPU running until onDestroy releases it. restaurer
 * inflates the layout and binds views and handlers in onCreate and on every onStart, setting
 * BTLE_ServerService.activity before preferences are read through it.
 */
package com.ixmetia.treadmill.speedtransmitter;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityAuto extends AppCompatActivity {
    String TAG = "Speed Transmittter";

    /**
     * Registered in onStart and unregistered in onStop, so updates only reach the views while the
     * screen is started.
     */
    public BroadcastReceiver mReceiver;

    /**
     * Static and rebound by each restaurer call, so the receiver always writes to the current
     * layout.
     */
    public static TextView speedView, cadView;
    public Button stop;

    public static boolean pretAQuitter = false;
    public static Service mService;

    public static DonneesActivity da;

    /**
     * Hold the partial wake lock for the life of the activity, keeping the CPU awake while the
     * screen may be off.
     */
    PowerManager pm;
    PowerManager.WakeLock wl;


    public static TextView stepLengthValue;
    public Button plus, moins, save;
    private boolean longueurPasChargee = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        da = new DonneesActivity(this);



        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "UI Intent received");
                // Same one-decimal rounding: 7.06 gives round(70.6) = 71, so 7.1; a missing extra
                // reads as 0.
                da.speed = Math.round(intent.getFloatExtra("com.ixmetia.treadmill.speedtransmitter.SPEED", 0) * 10) / 10f;
                da.cad = intent.getIntExtra("com.ixmetia.treadmill.speedtransmitter.CAD", 0);
                speedView.setText(Float.toString(da.speed));
                cadView.setText(Integer.toString(da.cad));
            }
        };

        setContentView(R.layout.activity_auto);

        BTLE_ServerService.activityType = 1;

        Intent i = new Intent(this, BTLE_ServerService.class);
        i.putExtra("com.ixmetia.treadmill.speedtransmitter.PURCHASED", BTLE_ServerService.applicationAchetee);
        // From Android O the service must be started in the foreground and then has to call
        // startForeground soon.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            startForegroundService(i);
        }else{
            startService(i);
        }

        // onStart runs next and calls restaurer again; the step length is read from preferences
        // only on this first pass.
        restaurer();

        pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Acquired without a timeout, so the lock is held until the release in onDestroy.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SpeedTransmitterWakeLock");

    if (wl != null)
    wl.acquire();

    }

     @Override
    protected void onStop() {
        // Pairs with registerReceiver in onStart; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(mReceiver);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Rebuilds the layout and rebinds views. Unsaved +/- changes are kept.
        restaurer();

        registerReceiver(mReceiver, new IntentFilter("com.ixmetia.treadmill.speedtransmitter.ACTION_UPDATE_UI"));

   }

    @Override
    public void  onBackPressed() {
        // Back only shows the quit dialog created by restaurer and never finishes the screen by
        // itself.
        if (BTLE_ServerService.confirmation != null)
        {
            BTLE_ServerService.confirmation.show(getFragmentManager(),"quitWorkout");
        }

    }

    /**
     * Display only, unlike the ANT screen, which also broadcasts the new value. Rounding to
     * hundredths hides float drift such as 1.1500001.
     */
    public void metAJourLongueurPas() {
        if (Float.toString(BTLE_ServerService.step_length).length() > 4) {
            stepLengthValue.setText(Float.toString(Math.round(BTLE_ServerService.step_length * 100) / 100f));
        } else {
            stepLengthValue.setText(Float.toString(BTLE_ServerService.step_length));
        }
    }

    public void restaurer(){
        setContentView(R.layout.activity_auto);

        // Set first, because the preference read below and the save handler use it as their
        // Context.
        BTLE_ServerService.activity = this;
        speedView = findViewById(R.id.speedA);
        cadView = findViewById(R.id.cadence);
        BTLE_ServerService.activityType = 1;

        stepLengthValue = findViewById(R.id.stepLengthValue);
        stop = findViewById(R.id.stopButton);

        plus = findViewById(R.id.buttonPlus);
        moins = findViewById(R.id.buttonMoins);
        save = findViewById(R.id.buttonSave);
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cap near 1.5: 1.45 < 1.48 gives 1.5, after which the test fails.
                if (BTLE_ServerService.step_length < 1.48f) {
                    BTLE_ServerService.step_length += 0.05f;
                }
                metAJourLongueurPas();
            }
        });

        moins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Floor near 0.5: 0.55 > 0.51 gives 0.5, then the test fails, and the margin stops
                // a drifted 0.50000006 from stepping again.
                if (BTLE_ServerService.step_length > 0.51f) {
                    BTLE_ServerService.step_length -= 0.05f;
                }
                metAJourLongueurPas();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only Save persists the value; commit writes synchronously.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BTLE_ServerService.activity).edit();
                editor.putFloat("transmitterStepLength", BTLE_ServerService.step_length);
                editor.commit();
            }
        });


        // A new activity instance reloads the saved value over any unsaved change still held in
        // the static step_length; default 1.1.
        if (!longueurPasChargee) {
            BTLE_ServerService.step_length = PreferenceManager.getDefaultSharedPreferences(BTLE_ServerService.activity).getFloat("transmitterStepLength", 1.1f);
            longueurPasChargee = true;
        }
        metAJourLongueurPas();
        BTLE_ServerService.confirmation = new DialogSaveQuit();
        // Each inflate creates a new stop button, so its handler is bound again on every pass.
        stop.setOnClickListener(new StopOnClickListener());
    }

    @Override
    protected void onDestroy() {


        // A failed stop is logged and ignored so the wake lock is still released.
        if (mService != null) {
            try {
                mService.stopSelf();
                mService = null;
            } catch (Exception ex) {
                Log.d(TAG, "Unable to stop Service");
            }
        }

        // Releases the lock taken in onCreate; without this the CPU would stay held awake after
        // the screen is gone.
        if (wl != null) {
            wl.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
}
