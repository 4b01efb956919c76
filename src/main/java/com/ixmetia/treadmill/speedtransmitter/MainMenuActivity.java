/*
 * Main menu screen: it binds the Play Store in-app billing service, works out whether the full
 * licence is owned, and wires each button to open a workout screen. It reads the owned state from
 * a cached preference and from the billing service, and keeps it in the static flag
 * BTLE_ServerService.applicationAchetee. The workout buttons open their screen only after three
 * checks in order: a usage gate (full licence, or more than five minutes since the last free
 * session), Bluetooth being present and enabled, and location being on. restaurer finds the views
 * and attaches the listeners, and it runs from onCreate, from onStart, and again 500 ms after
 * onStart. The static fields activity and mService let static helpers such as purchaseApp reach
 * the current screen and the billing binder.
 */
package com.ixmetia.treadmill.speedtransmitter;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuActivity extends FragmentActivity {
    /**
     * Product id that checkLicence looks for in the owned items and that onActivityResult compares
     * with the bought productId.
     */
    public final static String SKU_FULL_LICENCE = "full_version";
    /**
     * Static billing binder, set and cleared only by mServiceConn. It stays null until the
     * asynchronous bind in onCreate completes, so callers such as checkLicence and purchaseApp can
     * run before it exists.
     */
    static IInAppBillingService mService;
    /**
     * Set to the current instance on every restaurer call so that the static purchaseApp, alert1
     * and alert2 have a live context.
     */
    public static MainMenuActivity activity;
    /**
     * onActivityResult only handles request code 1001, so nothing reacts to the result of this
     * Bluetooth-enable request.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    public static String TAG = "Speed Transmitter";
    // Temps entre deux utilisations, 5min
    private static long TEMPS_ENTRE_UTILISATION = 5 * 60 * 1000L;
    public Button startButton;
    public Button autoButton;
    public Button antButton;
    public Button purchaseButton;
    public Button garminButton;
    public Button helpButton;
    ImageLoader imageLoader;
    ImageButton imageArcade;

    FragmentManager fm = getSupportFragmentManager();
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The image loader must be initialised before restaurer calls displayImage at the end of
        // its body.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        // The layout has to be in place before restaurer runs, because restaurer looks up every
        // button with findViewById.
        setContentView(R.layout.activity_main_menu);
        Fabric.with(this, new Crashlytics());

        //On lance le service inappbilling
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binding returns at once; mService is filled in later by onServiceConnected, so the
        // checkLicence call inside restaurer below can still see a null binder.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        // app purchased get from sharedpref
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Cached licence flag written as 1 by checkLicence. It unlocks the app at startup before
        // the billing service has answered. Any other value, including the default 0, leaves the
        // flag unchanged.
        int purchased = sp.getInt("TSTfv", 0);
        if (purchased == 1)
            BTLE_ServerService.applicationAchetee = true;

        restaurer();
    }

    /**
     * Returns the package's enabled flag, so an installed but disabled package counts as not
     * installed, the same as a missing one.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            ApplicationInfo as = pm.getApplicationInfo(packageName, 0);
            installed = as.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Asks the billing service for owned in-app items and sets the licence flag, persisted as
     * "TSTfv"=1, when the full-version SKU is among them. It never clears the flag.
     */
    public void checkLicence() {
        try {
            // API version 3 with a null continuation token, so only the first page of owned items
            // is read.
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                // The three returned lists are parallel and indexed together; only the SKU at each
                // index decides the result.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = ownedSkus.get(i);
                    if (sku.equals(SKU_FULL_LICENCE)) {
                        Log.i(TAG, "Full Version");
                        BTLE_ServerService.applicationAchetee = true;
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.putInt("TSTfv", 1);
                        editor.commit();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a null mService or missing lists, is only logged and leaves
            // the licence flag as it was.
            Log.i(TAG, "Error checking Google owned items");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Liste des produits de la licence (le bundle n'est pas envoyé)
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(SKU_FULL_LICENCE);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        // Runs restaurer now and again 500 ms later on the main thread, so checkLicence gets a
        // second try after the billing bind may have delivered mService.
        restaurer();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        restaurer();
                        Log.i(TAG, "Restore");
                    }
                }, 500);
            }
        });


        // Only logs whether USB host is available; nothing else depends on it here.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            Log.i(TAG, "Phone has USB Host");
        } else {
            Log.i(TAG, "Phone doesn't have USB Host");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code purchaseApp passes when it launches the buy flow.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Only a RESULT_OK purchase is parsed. If productId or developerPayload is missing, a
            // JSONException is thrown and the purchase is ignored.
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String developerPayload = jo.getString("developerPayload");
                    Log.i(TAG, "You have bought the " + sku + ". Excellent choice !");
                    if (sku.equals(SKU_FULL_LICENCE)) {//achat de la licence
                        // Sets the in-memory flag only; the "TSTfv" preference is written the next
                        // time checkLicence sees the item as owned.
                        BTLE_ServerService.applicationAchetee = true;
                        if (purchaseButton != null) {
                            purchaseButton.setVisibility(View.INVISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    Log.i(TAG, "Failed to parse purchase data.");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Static so that the purchase button listener can start the buy flow. It depends on mService
     * being bound and on activity having been set by restaurer. The developer payload is built
     * from two fields defined in other classes.
     */
    public static void purchaseApp() {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3,
                    activity.getPackageName(),
                    MainMenuActivity.SKU_FULL_LICENCE,
                    "inapp",
                    BTLE_ServerService.s1 + Vecteur3.s2);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Sends the flow's result back to onActivityResult under request code 1001.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    1001,
                    new Intent(),
                    Integer.valueOf(0),
                    Integer.valueOf(0),
                    Integer.valueOf(0));
        } catch (Exception e) {
            // Any failure, such as an unbound service or a bundle with no BUY_INTENT (null
            // pendingIntent), is only logged and no purchase screen appears.
            Log.i(TAG, "Unable to purchase item.");
        }
    }

    // affiche une alerte
    public static void alert1() {
        Toast.makeText(activity, "Your session is over, you need to purchase full version to be able to unlock time limit.", Toast.LENGTH_LONG).show();
    }

    /**
     * Used by the start button; the other workout buttons show the same text with an inline Toast.
     */
    public static void alert2() {
        Toast.makeText(activity, "You need to wait 5 minutes after your last workout or buy full version.", Toast.LENGTH_LONG).show();
    }

    // Vérification que la localisation soit activé ce qui permet le scan ble
    public boolean checkLocation() {
        boolean locationEnabled = false;
        try {
            locationEnabled = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        if (!locationEnabled) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 1);
        }
        return locationEnabled;
    }

    // Restaure l'état de l'activité
    public void restaurer() {
        activity = this;
        Log.i(TAG, "Dans restaurer");
        startButton = (Button) findViewById(R.id.startButton);
        autoButton = (Button) findViewById(R.id.settingsButton);
        antButton = (Button) findViewById(R.id.antButton);
        garminButton = (Button) findViewById(R.id.garminButton);
        helpButton = (Button) findViewById(R.id.helpButton);
        purchaseButton = (Button) findViewById(R.id.purchaseButton);
        imageArcade = findViewById(R.id.imageButtonArcade);
        //On lance l'activité du mode manuel
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                long lastSpeedTransmitterUse = sharedPref.getLong("lastSpeedTransmitterUse", 0);
                // Usage gate. With no stored value (default 0) the elapsed time is huge and the
                // check passes. With a last use 4 minutes ago, 240000 ms is not more than 300000
                // ms, so alert2 is shown unless the app is purchased.
                if (((System.currentTimeMillis() - lastSpeedTransmitterUse) > TEMPS_ENTRE_UTILISATION) || BTLE_ServerService.applicationAchetee) {
                    BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter btAdapter = btManager.getAdapter();

                    // A null adapter means the device has no Bluetooth; a disabled adapter
                    // triggers the system enable prompt instead of opening the workout screen.
                    if (btAdapter == null) {
                        Toast.makeText(getApplicationContext(), "Impossible to access Bluetooth", Toast.LENGTH_SHORT).show();
                    } else if (!btAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    } else {
                        // The user has to tap again after turning location on, because
                        // checkLocation only opens the settings and returns false.
                        if (checkLocation()) {
                            startActivity(new Intent(getApplicationContext(), ActivityManual.class));
                        }
                    }
                } else {
                    MainMenuActivity.alert2();
                }
            }
        });
        //On lance l'activité du mode auto
        autoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                long lastSpeedTransmitterUse = sharedPref.getLong("lastSpeedTransmitterUse", 0);
                if (((System.currentTimeMillis() - lastSpeedTransmitterUse) > TEMPS_ENTRE_UTILISATION) || BTLE_ServerService.applicationAchetee) {
                    BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter btAdapter = btManager.getAdapter();

                    if (btAdapter == null) {
                        Toast.makeText(getApplicationContext(), "Impossible to access Bluetooth", Toast.LENGTH_SHORT).show();
                    } else if (!btAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    } else {
                        if (checkLocation()) {
                            startActivity(new Intent(getApplicationContext(), ActivityAuto.class));
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "You need to wait 5 minutes after your last workout or buy full version.", Toast.LENGTH_LONG).show();
                }
            }
        });
        antButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                long lastSpeedTransmitterUse = sharedPref.getLong("lastSpeedTransmitterUse", 0);
                if (((System.currentTimeMillis() - lastSpeedTransmitterUse) > TEMPS_ENTRE_UTILISATION) || BTLE_ServerService.applicationAchetee) {
                    BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter btAdapter = btManager.getAdapter();

                    if (btAdapter == null) {
                        Toast.makeText(getApplicationContext(), "Impossible to access Bluetooth", Toast.LENGTH_SHORT).show();
                    } else if (!btAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    } else {
                        // Resets the stride identifier before the ANT screen opens; it is set even
                        // when checkLocation then fails.
                        WorkoutService.strideID = -1;
                        if (checkLocation()) {
                            startActivity(new Intent(getApplicationContext(), ActivityAnt.class));
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "You need to wait 5 minutes after your last workout or buy full version.", Toast.LENGTH_LONG).show();
                }
            }
        });


        garminButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                long lastSpeedTransmitterUse = sharedPref.getLong("lastSpeedTransmitterUse", 0);
                if (((System.currentTimeMillis() - lastSpeedTransmitterUse) > TEMPS_ENTRE_UTILISATION) || BTLE_ServerService.applicationAchetee) {
                    BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter btAdapter = btManager.getAdapter();
                    if (btAdapter == null) {
                        Toast.makeText(getApplicationContext(), "Impossible to access Bluetooth", Toast.LENGTH_SHORT).show();
                    } else if (!btAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    } else {
                        // This workout mode needs a specific companion package to be installed and
                        // enabled; if it is not, only a Toast is shown.
                        if (isAppInstalled("com.garmin.android.apps.connectmobile")) {
                            // Resets the device identifier before the screen opens.
                            ActivityGarmin.mDeviceIdentifier = -1;
                            if (checkLocation()) {
                                startActivity(new Intent(getApplicationContext(), ActivityGarmin.class));
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "You need to install Garmin Connect", Toast.LENGTH_SHORT).show();
                        }

                    }
                } else {
                    Toast.makeText(getApplicationContext(), "You need to wait 5 minutes after your last workout or buy full version.", Toast.LENGTH_LONG).show();
                }
            }
        });


        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/treadmill-speed-transmitter"));
                startActivity(intent);

            }
        });

        // The arcade image button is optional in the layout, so its listener is attached only when
        // the view exists.
        if (imageArcade != null) {
            imageArcade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/arcade-running-about"));
                    startActivity(intent);

                }
            });
        }

        // Must run before the purchase button check below, because it may set the licence flag
        // that check reads.
        checkLicence();

        // Owners see no purchase button. Otherwise the button starts the buy flow, and
        // onActivityResult hides it after a successful purchase.
        if (BTLE_ServerService.applicationAchetee) {
            purchaseButton.setVisibility(View.INVISIBLE);
        } else {
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainMenuActivity.purchaseApp();
                }
            });
        }

        // The flag is not cleared here, so the message appears on every restaurer call while it
        // stays set, including twice per onStart.
        if (BTLE_ServerService.afficherMess8Min) {
            MainMenuActivity.alert1();
        }
        imageLoader.displayImage("drawable://" + R.drawable.logo_arcade, imageArcade);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only while connected; onServiceDisconnected sets mService to null.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }
}
