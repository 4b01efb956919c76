/*
 * Runs the Android foreground service that makes the phone act as a Bluetooth LE running speed and
 * cadence sensor. onStartCommand records which activity mode started it and builds a GATT server
 * with the RSC, optional extra, device information and generic access services. It also prepares
 * advertising data, starts a repeating timer runnable and a background AsyncMaj task, and in
 * automatic mode registers the linear accelerometer. Static fields such as speed, cad and hr hold
 * the latest values, and envoiDonnees and envoiDonneesHr pack them into characteristics and notify
 * connected devices. onDestroy undoes the setup in reverse: it restores the adapter name and
 * releases the server, advertiser, sensor, Garmin SDK and handler.
 */
package com.ixmetia.treadmill.speedtransmitter;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.exception.InvalidStateException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Most fields are static, so they outlive any single service instance and are shared with the
 * static helpers below. onStartCommand re-initializes several of them on each start, but some,
 * such as derniereDonnee, are left as they were.
 */
public class BTLE_ServerService extends Service implements SensorEventListener {

    public static String TAG = "Speed Transmitter";

    public static final String ACTION_DATA_AVAILABLE = "com.ixmetia.treadmill.speedtransmitter.DATA_AVAILAIBLE";
    public static final String INTENT_SPEED = "com.ixmetia.treadmill.speedtransmitter.SPEED";
    public static final String INTENT_CAD = "com.ixmetia.treadmill.speedtransmitter.CAD";
    public static final String INTENT_ANT_STEP_LENGTH = "com.ixmetia.treadmill.speedtransmitter.ANT_STEP_LENGTH";
    public static final String ACTION_ANT_STEP_LENGTH = "com.ixmetia.treadmill.speedtransmitter.ACTION_ANT_STEP_LENGTH";
    public static final String INTENT_HR = "com.ixmetia.treadmill.speedtransmitter.HR";
    public static final String ACTION_GARMIN_DATA = "com.ixmetia.treadmill.speedtransmitter.ACTION_GARMIN";
    public static final String INTENT_TIMEOVER = "com.ixmetia.treadmill.speedtransmitter.TIMEOVER";
    public static final String ACTION_TIMEOVER = "com.ixmetia.treadmill.speedtransmitter.ACTION_TIMEOVER";
    public static final String ACTION_TICK = "com.ixmetia.treadmill.speedtransmitter.ACTION_TICK";
    public static final String INTENT_APP_PURCHASED = "com.ixmetia.treadmill.speedtransmitter.PURCHASED";
    public static final String ACTION_UPDATE_UI = "com.ixmetia.treadmill.speedtransmitter.ACTION_UPDATE_UI";

    public static final String BTLE_DEVICE_INFORMATION_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String BTLE_FIRMWARE_REV_STRING_CHAR = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String BTLE_MANUFACTURER_NAME_STRING_CHAR = "00002a29-0000-1000-8000-00805f9b34fb";
    public static final String BTLE_MODEL_NUMBER_STRING_CHAR = "00002a24-0000-1000-8000-00805f9b34fb";
    public static final String BTLE_MOONRUN_CHARACTERISTIC = "000000f2-0000-1000-8000-00805f9b34fb";
    public static final String BTLE_MOONRUN_SERVICE = "6e4000f1-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String BTLE_SENSOR_LOCATION = "";
    public static final String BTLE_SOFTWARE_REV_STRING_CHAR = "00002a28-0000-1000-8000-00805f9b34fb";
    public static final String BT_GENERIC_ACCESS_CHAR_APPEARANCE = "";
    public static final String BT_GENERIC_ACCESS_CHAR_DEVICE_NAME = "";
    public static final String BT_GENERIC_ACCESS_CHAR_PP_CONN_PARAM = "";
    public static final String BT_GENERIC_ACCESS_CHAR_PP_FLAG = "";
    public static final String BT_GENERIC_ACCESS_CHAR_RECONNECTION_ADRESS = "";
    public static final String BT_GENERIC_ACCESS_SERVICE_UUID = "00001800-0000-1000-8000-00805f9b34fb";
    public static final String BT_GENERIC_ATTRIBUTES_CHAR_SERVICE_CHANGED = "";
    public static final String BT_GENERIC_ATTRIBUTES_SERVICE_UUID = "";
    public static final String BT_RSC_FEATURE_CHAR_UUID = "00002a54-0000-1000-8000-00805f9b34fb";
    public static final String BT_RSC_MEASUREMENT_CHAR_UUID = "00002a53-0000-1000-8000-00805f9b34fb";
    public static final String BT_RSC_SERVICE_UUID = "00001814-0000-1000-8000-00805f9b34fb";
    public static final String BT_SERVICE_NAME = "Bagception Service";
    public static final String BT_UUID = "";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static String FAN_CONTROL_SERVICE_UUID = "";
    public static String FAN_OPERATING_STATE = "";
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    public static final String HEART_RATE_SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";

    public static final long SEUILACHAT = 480000L;

    public static ServiceTimer serviceTimer;
    public static ServiceCustomReceiver mCustomReceiver;

    public static boolean afficherMess8Min = false;

    protected static Handler handler;
    protected static ServiceTimerRunnable serviceTimerRunnable;

    public static boolean enableFileExport = false;

    public static long debutActivite;

    public static float step_length = 1.05f;


    private BluetoothAdapter btAdapter;
    /**
     * onStartCommand and onDestroy both branch on this value, so it must be set before the service
     * starts and left unchanged until it stops; otherwise onDestroy may skip the matching cleanup.
     */
    public static int activityType; //0 : Manual, 1 : Auto, 2: ANT+, 3: Garmin
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Holds the adapter name saved just before onStartCommand renames the adapter; onDestroy
     * writes it back.
     */
    private static String nomTelephone = "";

    /**
     * Opened in onStartCommand and closed and nulled in onDestroy. The static send methods read it
     * and show a toast instead of sending when it is null.
     */
    public static BluetoothGattServer btGattServer;
    public static BluetoothDevice deviceConnected;
    /**
     * The send methods notify the device at index 0 directly and queue every later index. The list
     * is recreated on each onStartCommand, so earlier entries are dropped.
     */
    public static ArrayList<BluetoothDevice> devicesConnected;
    public static List<BluetoothDevice> devicesConnectedHR;
    public static List<BluetoothDevice> devicesConnectedMR;
    public static List<Enregistrement> listeEnregistrement;

    /**
     * Set to true just before each notifyCharacteristicChanged call in this class; nothing here
     * sets it back to false.
     */
    public static boolean isSendingNotification = false;

    /**
     * Devices still waiting for the current value. The entry at the same index in
     * listeAEnvoyerTypes gives the kind of value (1 for RSC, 2 for heart rate), so the two lists
     * must always be appended and removed in step.
     */
    public static List<BluetoothDevice> listeAEnvoyer;

    public static List<Integer> listeAEnvoyerTypes;


    public static Service mService;

    /**
     * onDestroy calls stopAdvertising with the same callback object that onStartCommand creates,
     * because Android matches an advertising set by its callback instance.
     */
    public static BluetoothLeAdvertiser bluetoothLeAdvertiser;
    public static AdvertiseCallback callback;
    public static AdvertiseSettings settings;
    public static AdvertiseData advertiseData;
    public static AdvertiseData scanResponseData;


    public static final float seuilVitesseNulle = 1;
    /**
     * Read only at start: when true, onStartCommand creates devicesConnectedMR and adds the extra
     * notify service to the GATT server.
     */
    public static boolean moonrun;


    /**
     * The /3.6 conversion in the send methods treats this as km/h. For example, 10 becomes 10 /
     * 3.6 * 256 = 711 after truncation.
     */
    public static float speed;

    public static int cad;
    public static int hr;
    public static final String number = "";
    public static final String software = "18";
    public static final String firmware = "3.0";
    public static final String manufacturer = "ACME";


    /**
     * Filled from the intent extra, which defaults to true when absent, and then handed to the
     * ServiceTimer constructor.
     */
    public static Boolean applicationAchetee = false;

    //Calcul auto vitesse
    public static ArrayList<Vecteur3> donnees;
    /**
     * Series that enleveComposanteContinue centres in place; nothing in this class fills it.
     */
    public static ArrayList<Vecteur3> donneesb;

    private SensorManager mSensorManager;
    public static Sensor mSensor;

    //Variables pour le calcul vitesse
    public static final float SEUIL_ACCEL = 6;

    //Variables Calcul d'activite
    public static long tempsActivite = 0;
    public static float axeprincipal=1;

    //Variables sur saut
    public static int nbSansEnregistrement;
    public static int nbJump;
    public static float normeMax;

    //Variables fenêtre glissante pour le calcul de la vitesse
    public static final long tempFenetre = 6000000000L;
    public static Vecteur3 derniereDonnee;    //Pour stocker pour chaque valeur la valeur précédente afin d'appliquer un filtre passe-bas

    public static Vecteur3 dernierSeuil;    //Pour stocker le dernier seuil atteint

    /**
     * Timestamp of the first sample in nanoseconds; export times are measured from it.
     */
    public static long firstValueTime;

    public static final float alpha = 0.35f; //facteur pour le filtre passe-bas, plus alpha est petit, plus le filtre est fort

    public static float alpha_vitesse = 0.3f;


    /**
     * Serves as the context for toasts in the send methods, for starting MainActivity and for
     * finish on a Garmin SDK error, so it must be set before any of those run.
     */
    public static Activity activity;

    public static DialogFragment confirmation;


    BluetoothGattService btGattServiceMR;
    BluetoothGattCharacteristic btCharMeasurementMR;
    BluetoothGattDescriptor btGattCharDescriptorMR;

    public static AsyncMaj asyncMaj;


    protected static String s1 = "";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (BTLE_ServerService.enableFileExport)
            listeEnregistrement = new ArrayList<Enregistrement>();
        // The send queues are created once per instance here, not in onStartCommand, so queued
        // entries survive a repeated start command.
        listeAEnvoyer = new ArrayList<>();
        listeAEnvoyerTypes = new ArrayList<>();
        mService = this;
        Log.d(TAG, "Service created");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service stopped");
        // Restores the adapter name that onStartCommand replaced with its own advertised name.
        if (btAdapter != null && nomTelephone != "")
            btAdapter.setName(nomTelephone);
        if (btGattServer != null) {
            // Closing the server drops every GATT connection. Nulling the static field makes the
            // send methods take their toast branch afterwards.
            btGattServer.close();
            btGattServer = null;
        }
        if (BTLE_ServerService.bluetoothLeAdvertiser != null) {
            bluetoothLeAdvertiser.stopAdvertising(callback);
            bluetoothLeAdvertiser = null;
        }

        if (asyncMaj != null) {
            // Asks the background task started at the end of onStartCommand to stop; the task is
            // not cancelled directly.
            asyncMaj.setStopWork();
            Log.d(TAG, "Async stopwork true");
        } else Log.d(TAG, "AsyncMaj Null");


        if (BTLE_ServerService.activityType == 1 && mSensorManager != null) //Automatic speed activity, once its sensor is set
        {
            // Only automatic mode registered this listener, and only once mSensorManager was
            // assigned; the check mirrors that.
            mSensorManager.unregisterListener(this);
        }

        if(BTLE_ServerService.activityType==3) //Garmin
        {
            try {
                Log.i(TAG,"Unregister Garmin");
                // Unregisters every Garmin event listener and then shuts down the SDK that
                // onStartCommand initialized. An InvalidStateException is logged and the rest of
                // the cleanup still runs.
                ActivityGarmin.connectIQ.unregisterAllForEvents();
                ActivityGarmin.connectIQ.shutdown(this);
                ActivityGarmin.enCours = false;
            } catch (InvalidStateException e) {
                e.printStackTrace();
                Log.i(TAG, e.toString());
            }
        }

        if (handler != null) {
            // Removes the pending timer runnable, then nulls the handler so the next
            // onStartCommand builds a fresh handler and runnable instead of reusing this one.
            handler.removeCallbacks(serviceTimerRunnable);
            handler = null;
        }

        super.onDestroy();
    }

    /**
     * Opens MainActivity from the stored activity. onSdkReady calls this when no Garmin device has
     * been chosen yet.
     */
    public static void scanGarminDevice() {
        Intent connectIntent = new Intent(activity, MainActivity.class);
        activity.startActivity(connectIntent);
    }

    // FILTRE LA LISTE DES DONNEES AUX 6 SECONDES PRECEDENTES
    public static void filtreListe() {

        // Walks from the oldest sample and removes each one more than 6e9 ns older than
        // derniereDonnee, decrementing i so the next element is checked at the same index. It
        // stops at the first sample inside the window. For example, with the newest sample at 10e9
        // and samples at 3e9, 3.5e9 and 5e9, the first two are removed (gaps 7e9 and 6.5e9) and
        // the loop stops at 5e9.
        for (int i = 0; i < donnees.size(); i++) {
            Vecteur3 vector = donnees.get(i);
            if(derniereDonnee.timestamp-vector.timestamp>tempFenetre)
                donnees.remove(i--);
            else break;
        }
    }

    public static void enleveComposanteContinue()
    {
        // Computes the mean of donneesb on each axis and subtracts it from every sample, keeping
        // each timestamp. For example, x values 1, 2 and 3 give a mean of 2 and become -1, 0 and
        // 1. An empty list leaves the mean at zero and changes nothing.
        Vecteur3 moyen = new Vecteur3(0,0,0);
        float x = 0, y = 0, z = 0;
        for(int i =0; i<donneesb.size(); i++)
        {
            Vecteur3 vecteur = donneesb.get(i);
            if(vecteur!=null) {
                // Each term is divided by the full list size before summing, so the sum equals the
                // mean without a separate division step.
                x += vecteur.x / (donneesb.size());
                y += vecteur.y / (donneesb.size());
                z += vecteur.z / (donneesb.size());
            }
        }
        moyen.x = x;
        moyen.y = y;
        moyen.z = z;

        List<Vecteur3> temp = new ArrayList<>();

        for(int i=0; i<donneesb.size(); i++)
        {
            Vecteur3 vec = donneesb.get(i);
            temp.add(new Vecteur3(vec.x-moyen.x,vec.y-moyen.y,vec.z-moyen.z, vec.timestamp));
        }

        // Clearing and refilling the same list, rather than assigning a new one, lets any holder
        // of the donneesb reference see the centred values.
        donneesb.clear();
        for(int i=0; i<temp.size(); i++)
        {
            Vecteur3 vec = temp.get(i);
            donneesb.add(vec);
        }


    }

    public static void envoiDonneesHr()
    {
        // Builds the heart-rate notification from hr and sends it the same way envoiDonnees does:
        // the first device in devicesConnectedHR is notified now and the others are queued with
        // type 2.
        BluetoothGattServer gattServer = BTLE_ServerService.btGattServer;
        BluetoothGattCharacteristic btCharMeasurement;
        BluetoothGattService btGattService;

        if (gattServer != null) {
            // Heart rate is sent only in Garmin mode; in every other mode this method does nothing
            // while the server exists.
            if (activityType==3) {
                btGattService = gattServer.getService(UUID.fromString(HEART_RATE_SERVICE));
                btCharMeasurement = btGattService.getCharacteristic(UUID.fromString(HEART_RATE_MEASUREMENT));
                if (btCharMeasurement != null) {
                    // Writes hr as one unsigned byte at offset 1, after the flags byte at offset 0
                    // of the heart rate measurement.
                    btCharMeasurement.setValue(BTLE_ServerService.hr, BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                    if (devicesConnectedHR.size() > 0) {
                        BluetoothDevice connectedDevice = devicesConnectedHR.get(0);
                        if (btCharMeasurement != null) {
                            isSendingNotification = true;
                            // The final false requests a notification, not an indication, so the
                            // client sends no confirmation.
                            BTLE_ServerService.btGattServer.notifyCharacteristicChanged(connectedDevice, btCharMeasurement, false);
                            if (devicesConnectedHR.size() > 1) {
                                for (int i = 1; i < devicesConnectedHR.size(); i++) {
                                    // Devices after the first get the same value later; type 2
                                    // marks the entry as a heart-rate send.
                                    listeAEnvoyer.add(devicesConnectedHR.get(i));
                                    listeAEnvoyerTypes.add(2);
                                }
                            }
                        }
                    }
                } else Log.d(MainMenuActivity.TAG, "RSC characteristic null");
            }
        } else {
            Log.d(MainMenuActivity.TAG, "Server null");
            // The toast uses the static activity as its context, so activity must be set whenever
            // the server can be null.
            Toast.makeText(activity, "Unable to create or get access to BT server", Toast.LENGTH_SHORT).show();

        }
    }

    public static void envoiDonnees() {
            // Encodes speed and cad into the RSC measurement characteristic, notifies the first
            // connected device and queues the others with type 1. Each lookup is null-checked and
            // logged, so a missing service or characteristic skips the send without throwing.
            BluetoothGattServer gattServer = BTLE_ServerService.btGattServer;
            BluetoothGattCharacteristic btCharMeasurement;
            BluetoothGattService btGattService;

            if (gattServer != null) {

                btGattService = gattServer.getService(UUID.fromString(BT_RSC_SERVICE_UUID));
                if (btGattService != null) {
                    btCharMeasurement = btGattService.getCharacteristic(UUID.fromString(BT_RSC_MEASUREMENT_CHAR_UUID));
                    if (btCharMeasurement != null) {
                        // Converts km/h to m/s in units of 1/256, as the RSC measurement expects.
                        // For example, 12 km/h gives 12 / 3.6 = 3.333, times 256 = 853 after
                        // truncation.
                        int speed_to_send_int = (int) (BTLE_ServerService.speed / 3.6f * 256f);
                        btCharMeasurement.setValue(speed_to_send_int, BluetoothGattCharacteristic.FORMAT_UINT16, 1);
                        // Speed fills bytes 1 and 2 and cadence fills byte 3; byte 0, the flags,
                        // is left as set in onStartCommand.
                        btCharMeasurement.setValue(BTLE_ServerService.cad, BluetoothGattCharacteristic.FORMAT_UINT8, 3);

                        if (devicesConnected.size() > 0) {
                            BluetoothDevice connectedDevice = devicesConnected.get(0);
                            if (connectedDevice != null) {
                                isSendingNotification = true;
                                // Only index 0 is notified immediately. isSendingNotification is
                                // raised first so that other code can see a send is in progress.
                                BTLE_ServerService.btGattServer.notifyCharacteristicChanged(connectedDevice, btCharMeasurement, false);
                                if (devicesConnected.size() > 1) {
                                    for (int i = 1; i < devicesConnected.size(); i++) {
                                        listeAEnvoyer.add(devicesConnected.get(i));
                                        // Type 1 marks an RSC measurement entry in the parallel
                                        // queue.
                                        listeAEnvoyerTypes.add(1);
                                    }
                                }
                            }
                        }
                    } else Log.d(MainMenuActivity.TAG, "RSC characteristic null");
                } else Log.d(MainMenuActivity.TAG, "RSC Service null");
            } else {
                Log.d(MainMenuActivity.TAG, "Server null");
                Toast.makeText(activity, "Unable to create or get access to BT server", Toast.LENGTH_SHORT).show();

            }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(MainMenuActivity.TAG, "Trying to start BT service");

        // A missing extra counts as purchased, because the default passed here is true.
        BTLE_ServerService.applicationAchetee = intent.getBooleanExtra(BTLE_ServerService.INTENT_APP_PURCHASED, true);

        serviceTimer = new ServiceTimer(applicationAchetee);

        //initialize custom receiver for listening to events
        mCustomReceiver = new ServiceCustomReceiver();

        // start runnable at fixed intervals to get sensor data and provide it to the UI
        if (handler == null) {
            Log.d(TAG, "inside async calcul check");
            // The handler and runnable are created only when no handler exists. Repeated start
            // commands therefore keep one timer chain, whose first run comes one second later.
            handler = new Handler();
            serviceTimerRunnable = new ServiceTimerRunnable(serviceTimer, handler);
            handler.postDelayed(serviceTimerRunnable, 1 * 1000);
        }

        // Android O and later require a notification channel before a foreground notification can
        // be shown; older versions build the notification without one.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String CHANNEL_ID = "speed_transmitter_channel";
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,
                    "Speed Transmitter",
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setDescription("Bluetooth Service for Speed Transmitter");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);

            mChannel.enableVibration(false);
            mChannel.setVibrationPattern(new long[]{});
            mNotificationManager.createNotificationChannel(mChannel);
            Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle("Speed Transmitter")
                    .setContentText("Bluetooth Service for Speed Transmitter")
                    .setSmallIcon(R.drawable.treadmill_speed_transmitter_logo)
                    .setChannelId(CHANNEL_ID);

            // Both branches use notification id 1, so a later start replaces the same foreground
            // notification.
            startForeground(1, builder.build());

        }
        else
        {
            Notification.Builder builder = new Notification.Builder(this)

                    .setContentTitle("Speed Transmitter")
                    .setContentText("Bluetooth service for Speed Transmitter")
                    .setSmallIcon(R.drawable.treadmill_speed_transmitter_logo);


            startForeground(1, builder.build());
        }
        // Start time in milliseconds since the epoch, taken after the foreground notification is
        // shown.
        debutActivite = System.currentTimeMillis();

        if (BTLE_ServerService.activityType == 0) {
            // For the current mode, the service previously recorded for it is told to stop, and
            // then this one is recorded in its place.
            if (ActivityManual.mService != null)
                ActivityManual.mService.stopSelf();
            ActivityManual.mService = this;
        }

        if (BTLE_ServerService.activityType == 1) {
            if (ActivityAuto.mService != null)
                ActivityAuto.mService.stopSelf();
            ActivityAuto.mService = this;
        }

        if (BTLE_ServerService.activityType == 2) {
            if (ActivityAnt.mService != null)
                ActivityAnt.mService.stopSelf();
            ActivityAnt.mService = this;
        }
        if (BTLE_ServerService.activityType == 3) {
            if (ActivityGarmin.mService != null)
                   ActivityGarmin.mService.stopSelf();
            ActivityGarmin.mService = this;   
        }


        //Initialisation service garmin
        if(BTLE_ServerService.activityType == 3)
        {
            // Resets the Garmin session flags and initializes the SDK; the result arrives
            // asynchronously in mListener.
            ActivityGarmin.enCours = false;
            ActivityGarmin.seConnecter = false;
            ActivityGarmin.connectIQ = ConnectIQ.getInstance(this, ConnectIQ.IQConnectType.WIRELESS);
            //initialise garmin connect sdk
            ActivityGarmin.connectIQ.initialize(this, true, mListener);
        }

        // Connection lists are reset on every start, so devices recorded by an earlier start are
        // forgotten.
        devicesConnected = new ArrayList<>();
        devicesConnectedHR = new ArrayList<>();

        if (moonrun)
            devicesConnectedMR = new ArrayList<>();

        Log.d("BTLE", "Service started");

        // Restarts the filtered sample buffer for automatic mode.
        donnees = new ArrayList<Vecteur3>(); //Pour la mise en place du filtre

        // Without Bluetooth LE the service stops itself; the later checks only return without
        // stopping.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(getApplicationContext(),
                    "Bluetooth Low Energy seems not to be supported", Toast.LENGTH_LONG).show();
            stopSelf();

            return START_NOT_STICKY;
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = bluetoothManager.getAdapter();
        if (btAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            Toast.makeText(getApplicationContext(),
                    "Unable to get access to Bluetooth", Toast.LENGTH_LONG).show();
            return START_NOT_STICKY;
        }

        if (!bluetoothManager.getAdapter().isEnabled()) {
            Toast.makeText(getApplicationContext(),
                    "You need to switch Bluetooth ON", Toast.LENGTH_LONG).show();
            return START_NOT_STICKY;
        }

        //Sauvegarde du nom du telephone pour le restaurer a l'arret
        nomTelephone = btAdapter.getName();

        // The new name is what nearby devices see, because the scan response below includes the
        // device name.
        btAdapter.setName("Speed T");

        //Create advertiser

        settings = new AdvertiseSettings.Builder()
                .setConnectable(true)
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .build();

        // The advertisement carries the RSC service UUID so that scanners filtering for that
        // service find the phone.
        ParcelUuid parcelUuid = new ParcelUuid(UUID.fromString(BT_RSC_SERVICE_UUID));

        advertiseData = new AdvertiseData.Builder()
                .addServiceUuid(parcelUuid)
                .setIncludeTxPowerLevel(true)
                .build();

        // In Garmin mode the scan response also lists the heart rate service UUID next to the
        // device name.
        if (BTLE_ServerService.activityType != 3)
            scanResponseData = new AdvertiseData.Builder()
                    .setIncludeDeviceName(true)
                    .build();
        else
            scanResponseData = new AdvertiseData.Builder()
                    .addServiceUuid(new ParcelUuid(UUID.fromString(HEART_RATE_SERVICE)))
                    .setIncludeDeviceName(true)
                    .build();


        // Only logs the outcome; errorCode is one of the AdvertiseCallback failure constants.
        callback = new AdvertiseCallback() {

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                Log.d(TAG, "BLE advertisement added successfully");
            }

            @Override
            public void onStartFailure(int errorCode) {
                Log.e(TAG, "Failed to add BLE advertisement, reason: " + errorCode);
            }
        };

        // This returns null when the adapter cannot advertise, which the next check reports.
        bluetoothLeAdvertiser = btAdapter.getBluetoothLeAdvertiser();


        if (bluetoothLeAdvertiser == null) {

            Toast.makeText(getApplicationContext(),
                    "Unable to start Bluetooth advertiser, please check that Bluetooth is On.", Toast.LENGTH_LONG).show();
            return START_NOT_STICKY;
        }

        //Create new service

        BluetoothGattService rscService = new BluetoothGattService(
                UUID.fromString(BT_RSC_SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // The callback object receives connection and request events for every service added
        // below.
        btGattServer =
                bluetoothManager.openGattServer(this, new GattServerCallback());

        //Notify characteristic for the measurement, read characteristic for the features
        BluetoothGattCharacteristic measurementCharacteristic = new BluetoothGattCharacteristic(
                UUID.fromString(BT_RSC_MEASUREMENT_CHAR_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic featureCharacteristic = new BluetoothGattCharacteristic(
                UUID.fromString(BT_RSC_FEATURE_CHAR_UUID),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);

        int speed_to_send_int = (int) (BTLE_ServerService.speed / 3.6f * 256f);
        // Seeds the measurement before any client reads it: flags 0, speed low byte, speed high
        // byte, cadence. For example, 711 (0x02C7) is stored as 0xC7 then 0x02, least significant
        // byte first.
        measurementCharacteristic.setValue(new byte[]{0x00, (byte) speed_to_send_int, (byte) (speed_to_send_int >>> 8), (byte) (BTLE_ServerService.cad)});
        // The client characteristic configuration descriptor lets a client write to it to enable
        // notifications on the measurement.
        BluetoothGattDescriptor descriptor1 = new BluetoothGattDescriptor(
                UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG),
                (BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        descriptor1.setValue(new byte[]{});
        measurementCharacteristic.addDescriptor(descriptor1);

        rscService.addCharacteristic(measurementCharacteristic);

        // The feature characteristic is read-only and holds a fixed two-byte value.
        featureCharacteristic.setValue(new byte[]{0x00, 0x00});
        rscService.addCharacteristic(featureCharacteristic);

        btGattServer.addService(rscService);

        // addService completes asynchronously through the server callback. The pauses here and
        // below space the additions apart and block the calling thread, about 1.7 seconds in all.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (moonrun) {
            // Built like the RSC measurement: one notify characteristic with a configuration
            // descriptor. The service is added only when moonrun is set.
            BluetoothGattService mrService = new BluetoothGattService(
                    UUID.fromString(BTLE_MOONRUN_SERVICE),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic mrCharacteristic = new BluetoothGattCharacteristic(
                    UUID.fromString(BTLE_MOONRUN_CHARACTERISTIC),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            byte[] moonrunArray = {(byte) 0x70, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            mrCharacteristic.setValue(moonrunArray);


            BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(
                    UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG),
                    (BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            descriptor.setValue(new byte[]{});
            mrCharacteristic.addDescriptor(descriptor);


            mrService.addCharacteristic(mrCharacteristic);

            btGattServer.addService(mrService);
        }

        //Initialisation Service Device Information characteristics

        BluetoothGattService mdService = new BluetoothGattService(
                UUID.fromString(BTLE_DEVICE_INFORMATION_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Device information characteristics are read-only and hold the UTF-8 bytes of the static
        // string constants.
        BluetoothGattCharacteristic modelCharac = new BluetoothGattCharacteristic(
                UUID.fromString(BTLE_MODEL_NUMBER_STRING_CHAR),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic firmCharac = new BluetoothGattCharacteristic(
                UUID.fromString(BTLE_FIRMWARE_REV_STRING_CHAR),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic softwareCharac = new BluetoothGattCharacteristic(
                UUID.fromString(BTLE_SOFTWARE_REV_STRING_CHAR),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic manufCharac = new BluetoothGattCharacteristic(
                UUID.fromString(BTLE_MANUFACTURER_NAME_STRING_CHAR),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        try {
            // If an earlier getBytes call throws, the characteristics after it keep no value,
            // because the exception is swallowed.
            manufCharac.setValue(manufacturer.getBytes("UTF8"));
            modelCharac.setValue(number.getBytes("UTF8"));
            firmCharac.setValue(firmware.getBytes("UTF8"));
            softwareCharac.setValue(software.getBytes("UTF8"));
        } catch (Exception e) {
        }


        mdService.addCharacteristic(manufCharac);
        mdService.addCharacteristic(modelCharac);
        mdService.addCharacteristic(firmCharac);
        mdService.addCharacteristic(softwareCharac);

        btGattServer.addService(mdService);

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        //Service vide ajouté en dernier au serveur
        BluetoothGattService dummyService = new BluetoothGattService(
                UUID.fromString(BT_GENERIC_ACCESS_SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Adding the generic access service is the only step that rechecks the server for null;
        // the earlier addService calls assumed it was open.
        BluetoothGattServer gattServer = btGattServer;

        if (gattServer != null) {
            gattServer.addService(dummyService);
        } else {
            Toast.makeText(getApplicationContext(),
                    "Error while initializing Bluetooth Server", Toast.LENGTH_SHORT).show();

            return START_NOT_STICKY;

        }

        // Background work starts only after every service has been added. onDestroy stops it
        // through setStopWork.
        asyncMaj = new AsyncMaj();
        asyncMaj.execute();

        //Initiialisation capteur accéléromètre => propre à l'activité automatique
        if (BTLE_ServerService.activityType == 1) {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

            // If the device has no linear acceleration sensor, no listener is registered and
            // automatic mode receives no samples.
            if (mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null) {
                mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
                mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);

            }
        }

        // START_STICKY asks Android to recreate the service if it is killed, but only a run that
        // reaches this line returns it.
        return START_STICKY;
    }

    /**
     * Receives the Garmin SDK state after initialize. An error clears mSdkReady and closes the
     * stored activity, ready sets mSdkReady, and shutdown clears it.
     */
    private ConnectIQ.ConnectIQListener mListener = new ConnectIQ.ConnectIQListener() {
        @Override
        public void onInitializeError(ConnectIQ.IQSdkErrorStatus status) {
            Log.i(ActivityGarmin.TAG, status.name());
            // Something went wrong. The SDK will not work at this point,
            // so lets disable any features that depend on the SDK
            ActivityGarmin.mSdkReady = false;
            // The toast and finish both go through the static activity, which must still be set
            // when the SDK reports an error.
            Toast.makeText(activity.getApplicationContext(), "You need to install Garmin Connect", Toast.LENGTH_SHORT).show();

            activity.finish();
        }

        @Override
        public void onSdkReady() {
            // A device identifier of -1 means none has been picked, so the device selection screen
            // is opened.
            ActivityGarmin.mSdkReady = true;
            //Rechercher devices de type réglages si aucun n'a encore été sélectionné
            if (ActivityGarmin.mDeviceIdentifier == -1)
                BTLE_ServerService.scanGarminDevice();
        }

        @Override
        public void onSdkShutDown() {
            ActivityGarmin.mSdkReady = false;
        }

    };

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {


        // Samples are processed only in automatic mode; in other modes they are ignored.
        if (BTLE_ServerService.activityType == 1) {
            Vecteur3 derniere = new Vecteur3(event.values[0], event.values[1], event.values[2], event.timestamp);

            //Initialisation: premiere donnee
            if (derniereDonnee == null) {

                // The first sample is stored unfiltered. It seeds the low-pass filter and becomes
                // the time origin for export.
                derniereDonnee = new Vecteur3(event.values[0], event.values[1], event.values[2], event.timestamp);
                donnees.add(new Vecteur3(event.values[0], event.values[1], event.values[2], event.timestamp));
                firstValueTime = event.timestamp;
            } else {
                //Filtre passe-bas sur les accélérations
                float x = alpha * event.values[0] + (1 - alpha) * derniereDonnee.x;
                float y = alpha * event.values[1] + (1 - alpha) * derniereDonnee.y;
                float z = alpha * event.values[2] + (1 - alpha) * derniereDonnee.z;
                // Each axis blends 0.35 of the new reading with 0.65 of the previous filtered
                // value. For example, a steady reading of 2 starting from 0 gives 0.7, then 1.155.
                donnees.add(new Vecteur3(x, y, z, event.timestamp));
                derniereDonnee = new Vecteur3(x, y, z, event.timestamp);

                // Trimming runs after the append, so the six-second window is measured back from
                // this newest sample.
                filtreListe();
                if (BTLE_ServerService.enableFileExport) {
                    // Integer division first truncates nanoseconds to whole milliseconds, and the
                    // next line converts to seconds. For example, a gap of 2,345,678,901 ns gives
                    // 2345 ms, which becomes 2.345.
                    float finalTime = (event.timestamp - firstValueTime) / 1000000;
                    finalTime /= 1000;
                    listeEnregistrement.add(new Enregistrement(finalTime, x, y, z, axeprincipal));
                }
            }

        }

    }

}
