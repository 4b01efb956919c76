/*
 * Runs the treadmill speed-transmitter screen for a Garmin watch: it links to a Connect IQ app on
 * the watch, unpacks the speed, heart rate and cadence numbers the watch sends, and forwards them
 * to ServiceCustomReceiver as ACTION_GARMIN broadcasts. A receiver registered between onStart and
 * onStop takes ACTION_UPDATE_UI broadcasts and shows speed and cadence. restaurer rebuilds the
 * layout and buttons, loads the saved step length once, and starts the Connect IQ link through
 * initialisationGarmin and loadDevices while seConnecter is set and enCours is not. Much state
 * lives in static fields shared with BTLE_ServerService, such as step_length, activity and
 * activityType. onCreate also starts BTLE_ServerService and holds a partial wake lock until
 * onDestroy.
 */
package com.ixmetia.treadmill.speedtransmitter;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;
import com.garmin.android.connectiq.exception.InvalidStateException;
import com.garmin.android.connectiq.exception.ServiceUnavailableException;

import java.util.List;

/**
 * Activity whose object is published through the static instance and BTLE_ServerService.activity,
 * so other code reaches its views and context through those fields.
 */
public class ActivityGarmin extends AppCompatActivity {
    /**
     * Connect IQ application id used to build mMyApp, to ask for app info and to open the store
     * page.
     */
    public static final String MY_APP = "25FB2F49B09C4DFE8EBF326AB1DDA219";

    public static TextView speedView;
    public static TextView cadView;
    public static TextView stepLengthValue;

    private static IQApp mMyApp;
    /**
     * Written only by mOpenAppListener.
     */
    private static boolean mAppIsOpen = false;
    public static final String IQDEVICE = "IQDevice";
    public static ConnectIQ connectIQ;
    public static IQDevice mDevice;
    List<IQDevice> devices;
    public static int bandTrouve;
    public static String mDeviceName;
    public static long mDeviceIdentifier = -1; // a device identification given to the device from ConnectIQ
    public static boolean mSdkReady = false;
    public static ActivityGarmin instance;
    public static Service mService;
    public static Service mservice;
    public static Service mGarminService;
    public static DonneesActivity da;
    /**
     * Set once app-event registration succeeds; while true, restaurer does not start the Connect
     * IQ link again.
     */
    public static boolean enCours = false;
    public static boolean seConnecter = false;
    public static boolean pretAQuitter = false;
    public static int hr;
    public static String TAG="Speed Transmitter";
    public List listeDonnees;
    public BroadcastReceiver mReceiver;
    public static IQDevice mGarminDevice;
    public Button stop;
    public Button moins;
    public Button plus;
    public Button save;
    PowerManager pm;
    PowerManager.WakeLock wl;
    /**
     * Held per object, so the saved step length is read from preferences once per activity object,
     * not once per restaurer call.
     */
    private boolean longueurPasChargee = false;

    private ConnectIQ.IQOpenApplicationListener mOpenAppListener = new ConnectIQ.IQOpenApplicationListener(){

        @Override
        public void onOpenApplicationResponse(IQDevice device, IQApp myApp, ConnectIQ.IQOpenApplicationStatus status) {

            Toast.makeText(getApplicationContext(), "App Status: " + status.name(), Toast.LENGTH_SHORT).show();

            // Only APP_IS_ALREADY_RUNNING marks the app open; any other status, a fresh open
            // included, leaves mAppIsOpen false.
            if(status == ConnectIQ.IQOpenApplicationStatus.APP_IS_ALREADY_RUNNING){
                mAppIsOpen = true;
            }
            else{
                mAppIsOpen = false;
            }
        }
    };

    // Listens for any changes to device status
    private ConnectIQ.IQDeviceEventListener mDeviceEventListener = new ConnectIQ.IQDeviceEventListener() {
        @Override
        public void onDeviceStatusChanged(IQDevice device, IQDevice.IQDeviceStatus status) {
            Log.i(TAG, "status : "+status.toString());
        }
    };

    /**
     * Tracks SDK readiness in mSdkReady; when the SDK is ready and no device id has been chosen,
     * it opens MainActivity through scanGarminDevice.
     */
    private ConnectIQ.ConnectIQListener mListener = new ConnectIQ.ConnectIQListener() {
        @Override
        public void onSdkReady() {
            mSdkReady = true;
            if (mDeviceIdentifier == -1)
                scanGarminDevice();
        }

        @Override
        public void onInitializeError(ConnectIQ.IQSdkErrorStatus status) {
            Log.i(TAG, status.name());
            mSdkReady = false;
            // Uses the context held in BTLE_ServerService.activity, then closes this screen, since
            // nothing can work without the SDK.
            Toast.makeText(BTLE_ServerService.activity.getApplicationContext(), "You need to install Garmin Connect", Toast.LENGTH_SHORT).show();
            ActivityGarmin.this.finish();
        }

        @Override
        public void onSdkShutDown() {
            mSdkReady = false;
        }
    };

    /**
     * Looks for the known device whose id equals mDeviceIdentifier; for that device it registers
     * for status events, asks for the watch app's info (opening it, or offering the store if
     * missing) and registers for app messages. With the default id of -1, or no known devices,
     * nothing is registered and enCours stays false.
     */
    public void loadDevices()
    {
        Log.i(TAG , "load devices garmin");
        try {
            List<IQDevice> deviceList = connectIQ.getKnownDevices();
            if (deviceList == null)
                return;
            for (IQDevice iqdevice : deviceList) {
                if (iqdevice.getDeviceIdentifier() == mDeviceIdentifier) {
                    connectIQ.registerForDeviceEvents(iqdevice, mDeviceEventListener);

                    mDevice = iqdevice;
                    // Get the application version number or install if user would like to
                    try {
                        // The result comes back later through this listener, so the app-event
                        // registration below runs before the app is opened or the dialog shows.
                        connectIQ.getApplicationInfo(MY_APP, mDevice, new ConnectIQ.IQApplicationInfoListener() {

                            @Override
                            public void onApplicationInfoReceived(IQApp app) {
                                try {
                                    Toast.makeText(getApplicationContext(), "Opening app...", Toast.LENGTH_SHORT).show();
                                    connectIQ.openApplication(mDevice, app, mOpenAppListener);
                                } catch (Exception e) {
                                    Log.i(TAG, e.toString());
                                }
                            }

                            @Override
                            public void onApplicationNotInstalled(String applicationId) {
                                // The dialog is parented on BTLE_ServerService.activity; OK sends
                                // the user to the Connect IQ store page for MY_APP.
                                AlertDialog.Builder builder = new AlertDialog.Builder(BTLE_ServerService.activity);
                                builder.setTitle("App not installed");
                                builder.setMessage("You need to download Treadmill Arcade Running Transmitter on your watch !");
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            connectIQ.openStore(MY_APP);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                builder.create().show();
                            }
                        });
                    } catch (InvalidStateException e) {
                        Log.i(TAG, e.toString());
                    } catch (ServiceUnavailableException e) {
                        Log.i(TAG, e.toString());
                    }
                    try {
                        Log.i(TAG, "Registered for app events !");
                        // Registration uses mMyApp built in onCreate, not the IQApp handed to the
                        // info callback.
                        connectIQ.registerForAppEvents(mDevice, mMyApp, new ConnectIQ.IQApplicationEventListener() {
                            @Override
                            public void onMessageReceived(IQDevice device, IQApp app, List<Object> message, ConnectIQ.IQMessageStatus status) {
                                // app sends a single element and we're checking if the returned string is a valid number
                                if (message.size() > 0) {
                                    // Each element is handled alone, so one bad element is logged
                                    // and skipped while the rest are still decoded.
                                    for (Object o : message) {
                                        try {
                                            String messageData = o.toString();
                                            // A value that is not a decimal integer throws
                                            // NumberFormatException here and is caught below.
                                            long resultLong = Long.parseLong(messageData);

                                            // Decoding CIQ encoded message: speed in bits 16-31, heart rate in bits 8-15, cadence in bits 0-7.
                                            long low32 = resultLong % 281474976710656L % 4294967296L;
                                            // Example: low32 = 18446506 gives spd = 281 (18446506
                                            // / 65536), low16 = 30890, hr = 120 (30890 / 256) and
                                            // cad = 170 (30890 % 256).
                                            long spd = low32 / 65536L;
                                            long low16 = low32 % 65536L;
                                            long hr = low16 / 256L;
                                            long cad = low16 % 256L;

                                            // Forward the decoded values to ServiceCustomReceiver.
                                            Intent intent = new Intent(ActivityGarmin.instance, ServiceCustomReceiver.class);
                                            intent.setAction("com.ixmetia.treadmill.speedtransmitter.ACTION_GARMIN");
                                            // Speed in km/h, scaled by the configured step length.
                                            intent.putExtra("com.ixmetia.treadmill.speedtransmitter.SPEED", spd*BTLE_ServerService.step_length/1.1f*3.6f/256f);
                                            // The cast binds to cad before the division, so this
                                            // is integer division: 170 gives 85, 171 also gives
                                            // 85.
                                            intent.putExtra("com.ixmetia.treadmill.speedtransmitter.CAD", (int)cad/2);
                                            intent.putExtra("com.ixmetia.treadmill.speedtransmitter.HR", (int)hr);
                                            sendBroadcast(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.i(TAG, "Error receiving connect IQ message");
                                        }
                                    }
                                } else {
                                    Log.i(TAG, "Received an empty message from the application");
                                }
                            }
                        });
                        // Set once registration has succeeded, so that restaurer tries again after
                        // a failure.
                        enCours=true;
                    } catch (InvalidStateException e) {
                        Toast.makeText(ActivityGarmin.this, "ConnectIQ is not in a valid state", Toast.LENGTH_SHORT).show();
                    } catch (ServiceUnavailableException e) {
                        Log.i(TAG, "Garmin service unavailable");
                        // Leaves loadDevices at once, so any later devices in the list are not
                        // examined and enCours stays false.
                        return;
                    }
                }
            }
        } catch (InvalidStateException e) {
            Toast.makeText(ActivityGarmin.this, "ConnectIQ is not in a valid state", Toast.LENGTH_SHORT).show();
        } catch (ServiceUnavailableException e) {
            Log.i(TAG, "Garmin service unavailable");
        }
    }

    @Override
    protected void onStop() {
        // Pairs with registerReceiver in onStart, so the UI receiver is active only while the
        // screen is started.
        unregisterReceiver(mReceiver);

        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // restaurer runs from both onStart and onResume, so a normal start runs it twice. Each run
        // reloads the layout; step_length is read from preferences only by the first.
        restaurer();

        // mReceiver is built in onCreate, which runs before the first onStart, so it is not null
        // here.
        registerReceiver(mReceiver, new IntentFilter("com.ixmetia.treadmill.speedtransmitter.ACTION_UPDATE_UI"));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        restaurer();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        da = new DonneesActivity(this);

        // Broadcast receiver to update the UI with the new speed and cadence values
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "UI Intent received");
                // One decimal place is kept for the displayed speed.
                da.speed = Math.round(intent.getFloatExtra("com.ixmetia.treadmill.speedtransmitter.SPEED", 0) * 10f) / 10f;
                da.cad = intent.getIntExtra("com.ixmetia.treadmill.speedtransmitter.CAD" , 0);
                speedView.setText(Float.toString(da.speed));
                cadView.setText(Integer.toString(da.cad));

            }
        };

        // The same layout is set again by restaurer, which also binds the views and buttons.
        setContentView(R.layout.activity_ant);
        BTLE_ServerService.activityType = 3;

        // Needed before loadDevices, which registers for app events with mMyApp.
        mMyApp = new IQApp(MY_APP);
        mAppIsOpen = false;

        // Pass the purchase status to the service
        Intent intent = new Intent(this, BTLE_ServerService.class);
        intent.putExtra("com.ixmetia.treadmill.speedtransmitter.PURCHASED", BTLE_ServerService.applicationAchetee);

        // Start Service depending on platform API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0 a service started while the app may be in the background must be
            // started as a foreground service.
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        Log.i(TAG, "Garmin on create");

        // Published so the message listener can use it as the context of the intents it builds.
        instance = this;

        pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is taken with no
        // timeout and held until onDestroy releases it.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SpeedTransmitterWakeLock");
        if(wl != null) {
            wl.acquire();
        }
    }

    /**
     * Relies on BTLE_ServerService.activity already being set, which restaurer does, because it
     * serves as the context for starting MainActivity.
     */
    public static void scanGarminDevice() {

        Intent i = new Intent(BTLE_ServerService.activity,MainActivity.class);
        BTLE_ServerService.activity.startActivity(i);
    }

    public static void createInstance()
    {
        instance = new ActivityGarmin();
    }

    public void metAJourLongueurPas()
    {
        // Repeated 0.05 steps leave float noise, so the text is rounded to hundredths. For
        // example, "1.1500001" is shown as "1.15" and "0.79999995" as "0.8".
        if(Float.toString(BTLE_ServerService.step_length).length()>4)
            stepLengthValue.setText(Float.toString(Math.round(BTLE_ServerService.step_length * 100) / 100f));
        else
            stepLengthValue.setText(Float.toString(BTLE_ServerService.step_length));
    }

    public void restaurer()
    {
        BTLE_ServerService.activityType = 3;
        // Setting the layout again creates new views, so every static view field and click
        // listener below must be bound again on each call.
        setContentView(R.layout.activity_ant);

        BTLE_ServerService.activity = this;
        speedView = (TextView) findViewById(R.id.speedA);
        cadView = (TextView) findViewById(R.id.cadence);
        BTLE_ServerService.activity = this;
        stop = (Button) findViewById(R.id.stopButton);
        stop.setOnClickListener(new StopOnClickListener());
        stepLengthValue = (TextView) findViewById(R.id.stepLengthValue);
        stop = (Button) findViewById(R.id.stopButton);
        plus = (Button) findViewById(R.id.buttonPlus);
        moins = (Button) findViewById(R.id.buttonMoins);
        save = (Button) findViewById(R.id.buttonSave);
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks allow a step of 0.05 only below 1.48 or above 0.51, so values stay
                // within about 0.5 to 1.5; from 1.1 the plus button stops at about 1.5.
                if(BTLE_ServerService.step_length < 1.48f)
                    BTLE_ServerService.step_length += 0.05f;
                metAJourLongueurPas();
            }
        });
        moins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(BTLE_ServerService.step_length  > 0.51f)
                    BTLE_ServerService.step_length  -= 0.05f;
                metAJourLongueurPas();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BTLE_ServerService.activity).edit();
                // Written under the same key restaurer reads, so the value is used on the next
                // load; commit writes synchronously.
                editor.putFloat("transmitterStepLength", BTLE_ServerService.step_length);
                editor.commit();
            }
        });

        // BTLE_ServerService.activity was set to this just above, so these are this activity's
        // default preferences.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(BTLE_ServerService.activity);

        if (!longueurPasChargee) {
            // With no saved value the step length is 1.1, the value at which the speed factor in
            // the message listener is 1.
            BTLE_ServerService.step_length = sharedPref.getFloat("transmitterStepLength", 1.1f);
            longueurPasChargee = true;
        }
        metAJourLongueurPas();

        BTLE_ServerService.confirmation = new DialogSaveQuit();

        // enCours stays false until app-event registration succeeds, so a failed attempt is
        // retried on the next onStart or onResume.
        if (seConnecter == true && enCours==false) {
            Log.i(TAG, "Avant init garmin");
            initialisationGarmin();
        }
    }

    public void initialisationGarmin()
    {
        // loadDevices runs straight after taking the shared ConnectIQ object; its own catch blocks
        // handle an SDK that is not usable.
        connectIQ = ConnectIQ.getInstance();

        loadDevices();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {

        // mService is static, so it is cleared after stopping to keep a later onDestroy from
        // stopping it again.
        if (mService != null) {
            try {
                mService.stopSelf();
                mService = null;
            } catch (Exception ex) {
                Log.d(TAG, "Unable to stop Service");
            }
        }
        // Releases the wake lock taken in onCreate; wl stays null if newWakeLock returned null.
        if(wl != null) {
            wl.release();
        }
        super.onDestroy();
    }


}
