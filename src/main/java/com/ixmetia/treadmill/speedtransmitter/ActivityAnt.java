/*
 * Runs the ANT screen (activityType 2). It starts BTLE_ServerService, shows the speed and cadence
 * that arrive in ACTION_UPDATE_UI broadcasts, and lets the user adjust, broadcast and save the
 * step length kept in the static BTLE_ServerService.step_length. restaurer inflates the layout and
 * binds every view and handler; it runs in onCreate and again in each onStart, so the static view
 * fields always point at the current layout. BTLE_ServerService.activity must point here before
 * preferences are read through it. While no stride sensor is chosen, onStart opens a device search
 * limited to stride sensors.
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
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixmetia.treadmill.speedtransmitter.multidevicesearch.Activity_MultiDeviceSearchSampler;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.util.EnumSet;

public class ActivityAnt extends AppCompatActivity {
    String TAG = "Speed Transmittter";
    /**
     * Built in onCreate, registered in onStart and unregistered in onStop, so UI updates only
     * arrive while the screen is started.
     */
    public BroadcastReceiver mReceiver;

    /**
     * Static and rebound by every restaurer call; the receiver writes through them, so they must
     * point at the current layout.
     */
    public static TextView speedView, cadView;
    public Button stop;

    public static boolean pretAQuitter = false;
    /**
     * Static service handles; onDestroy stops each one that is non-null and then clears it.
     */
    public static Service mService, mANTService;

    /**
     * Replaced on each onCreate; holds the last speed and cadence the receiver decoded.
     */
    public static DonneesActivity da;

    public static TextView stepLengthValue;
    public Button plus, moins, save;

    // Once per screen: the device search opens, and the saved step length is read.
    private boolean rechercheLancee = false, longueurPasChargee = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        da = new DonneesActivity(this);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "UI Intent received");
                // Rounds speed to one decimal, so 12.34 becomes round(123.4) = 123, then 12.3. A
                // missing extra reads as 0.
                da.speed = Math.round(intent.getFloatExtra("com.ixmetia.treadmill.speedtransmitter.SPEED", 0) * 10) / 10f;
                da.cad = intent.getIntExtra("com.ixmetia.treadmill.speedtransmitter.CAD", 0);
                speedView.setText(Float.toString(da.speed));
                cadView.setText(Integer.toString(da.cad));
            }
        };

        setContentView(R.layout.activity_ant);

        BTLE_ServerService.activityType = 2;

        Intent i = new Intent(this, BTLE_ServerService.class);
        i.putExtra("com.ixmetia.treadmill.speedtransmitter.PURCHASED", BTLE_ServerService.applicationAchetee);
        // From Android O the service must be started as a foreground service, and it then has to
        // call startForeground soon or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(i);
        } else {
            startService(i);
        }

        // onStart runs next and calls restaurer again; the saved step length is read only on this
        // first pass.
        restaurer();
    }

    @Override
    protected void onStop() {
        // Must pair with the registration in onStart, since unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mReceiver);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // restaurer re-inflates the layout and rebinds every view. Unsaved +/- changes are kept.
        restaurer();

        registerReceiver(mReceiver, new IntentFilter("com.ixmetia.treadmill.speedtransmitter.ACTION_UPDATE_UI"));

        // No stride sensor selected yet: open the device search filtered on stride sensors, once,
        // so that leaving it without a choice comes back to this screen
        if (WorkoutService.strideID < 0 && !rechercheLancee)
        {

            //noinspection WrongConstant
            EnumSet<DeviceType> deviceTypeSet = EnumSet.noneOf(DeviceType.class);

            // Only the entry at index 11, STRIDE_SDM, goes into the filter, so the search lists
            // stride sensors alone.
            SparseArray<DeviceType> collection = new SparseArray<>();
            collection.put(0, DeviceType.BIKE_POWER);
            collection.put(1, DeviceType.CONTROLLABLE_DEVICE);
            collection.put(2, DeviceType.FITNESS_EQUIPMENT);
            collection.put(3, DeviceType.BLOOD_PRESSURE);
            collection.put(4, DeviceType.GEOCACHE);
            collection.put(5, DeviceType.ENVIRONMENT);
            collection.put(6, DeviceType.WEIGHT_SCALE);
            collection.put(7, DeviceType.HEARTRATE);
            collection.put(8, DeviceType.BIKE_SPDCAD);
            collection.put(9, DeviceType.BIKE_CADENCE);
            collection.put(10, DeviceType.BIKE_SPD);
            collection.put(11, DeviceType.STRIDE_SDM);
            deviceTypeSet.add(collection.get(11));


            if (deviceTypeSet.isEmpty()) {
                Toast.makeText(BTLE_ServerService.activity, "Please select device type(s) to filter on.", Toast.LENGTH_SHORT).show();
            } else {
                // BTLE_ServerService.activity was set to this activity by restaurer just above;
                // the filter set goes into a Bundle that travels as an extra of the search intent.
                Intent searchIntent = new Intent(BTLE_ServerService.activity, Activity_MultiDeviceSearchSampler.class);
                Bundle args = new Bundle();
                args.putSerializable("bipr.ergometer.feceasy.multidevicesearch.filter", deviceTypeSet);
                searchIntent.putExtra("bipr.ergometer.feceasy.multidevicesearch.bundle", args);
                startActivityForResult(searchIntent, 1);
                // The flag lives on this instance, so a recreated activity starts at false and
                // searches again while strideID stays negative.
                rechercheLancee = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the screen by itself: it only shows the quit dialog that restaurer
        // created, and does nothing if none exists.
        if (BTLE_ServerService.confirmation != null) {
            BTLE_ServerService.confirmation.show(getFragmentManager(), "quitWorkout");
        }
    }

    /**
     * Shows the current step length and then broadcasts it to ServiceCustomReceiver, so every +/-
     * click and each restaurer pass resends the value, even when the cap left it unchanged.
     */
    public void metAJourLongueurPas() {
        // Float steps drift, e.g. 1.1f + 0.05f can print as 1.1500001 or 0.8 as 0.79999995;
        // rounding to hundredths shows "1.15" and "0.8".
        if (Float.toString(BTLE_ServerService.step_length).length() > 4) {
            stepLengthValue.setText(Float.toString(Math.round(BTLE_ServerService.step_length * 100) / 100f));
        } else {
            stepLengthValue.setText(Float.toString(BTLE_ServerService.step_length));
        }
        Intent intent = new Intent(this, ServiceCustomReceiver.class);
        intent.setAction("com.ixmetia.treadmill.speedtransmitter.ACTION_ANT_STEP_LENGTH");
        intent.putExtra("com.ixmetia.treadmill.speedtransmitter.ANT_STEP_LENGTH", BTLE_ServerService.step_length);
        sendBroadcast(intent);
    }

    /**
     * Each call inflates a fresh layout, so every view field and click handler must be bound
     * again; a new quit dialog replaces the previous one.
     */
    public void restaurer() {
        BTLE_ServerService.activityType = 2;

        setContentView(R.layout.activity_ant);

        // Set before the preference read below and in the save handler, which use it as their
        // Context.
        BTLE_ServerService.activity = this;
        speedView = findViewById(R.id.speedA);
        cadView = findViewById(R.id.cadence);
        BTLE_ServerService.activity = this;

        stop = findViewById(R.id.stopButton);
        stop.setOnClickListener(new StopOnClickListener());
        stepLengthValue = findViewById(R.id.stepLengthValue);
        stop = findViewById(R.id.stopButton);

        plus = findViewById(R.id.buttonPlus);
        moins = findViewById(R.id.buttonMoins);
        save = findViewById(R.id.buttonSave);
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps of 0.05 capped near 1.5: from 1.45 the test 1.45 < 1.48 passes and gives
                // 1.5, after which 1.5 < 1.48 fails.
                if (BTLE_ServerService.step_length < 1.48f) {
                    BTLE_ServerService.step_length += 0.05f;
                }
                metAJourLongueurPas();
            }
        });

        moins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Floor near 0.5: 0.55 > 0.51 passes and gives 0.5, then 0.5 > 0.51 fails. The
                // 0.01 margin keeps a drifted value such as 0.50000006 from taking one more step.
                if (BTLE_ServerService.step_length > 0.51f) {
                    BTLE_ServerService.step_length -= 0.05f;
                }
                metAJourLongueurPas();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only Save persists the value, and commit writes it synchronously.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BTLE_ServerService.activity).edit();
                editor.putFloat("transmitterStepLength", BTLE_ServerService.step_length);
                editor.commit();
            }
        });


        // A new activity instance reloads the saved value, overwriting any unsaved change still in
        // the static step_length; 1.1 is used when nothing was saved.
        if (!longueurPasChargee) {
            BTLE_ServerService.step_length = PreferenceManager.getDefaultSharedPreferences(BTLE_ServerService.activity).getFloat("transmitterStepLength", 1.1f);
            longueurPasChargee = true;
        }
        metAJourLongueurPas();
        // onBackPressed shows whichever dialog was created last.
        BTLE_ServerService.confirmation = new DialogSaveQuit();
    }

    @Override
    protected void onDestroy() {


        // A failure to stop is logged and ignored, so the second service and super.onDestroy still
        // run; the field then stays non-null.
        if (mService != null) {
            try {
                mService.stopSelf();
                mService = null;
            } catch (Exception ex) {
                Log.d(TAG, "Unable to stop Service");
            }
        }

        if (mANTService != null) {
            try {
                mANTService.stopSelf();
                mANTService = null;
            } catch (Exception ex) {
                Log.d(TAG, "Unable to stop ANT Service");
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
}
