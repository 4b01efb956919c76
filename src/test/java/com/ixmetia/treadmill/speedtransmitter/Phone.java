/*
 * A JUnit rule that runs before and after each test: before() puts the app's static fields back to
 * fixed values and sets Robolectric's Bluetooth adapter, package features and location mode, and
 * after() stops the service's update task if one was left. The static helpers follow the app's own
 * start requests. open and start take the next activity or service intent that the app queued and
 * build that class from it under Robolectric, so a test calls them in the same order the app
 * starts things.
 */
package com.ixmetia.treadmill.speedtransmitter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.android.vending.billing.IInAppBillingService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The phone's part, which Robolectric plays: Bluetooth and location on, and Android's starting of
 * the screens and services that the app asks for. Also puts the app's static state back to how a
 * fresh process has it, since the tests share one.
 */
class Phone extends ExternalResource {
    /**
     * Every helper goes through this one application, so the shadows it changes are the ones the
     * app under test reads.
     */
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    protected void before() {
        // Static fields outlive a test; a true applicationAchetee left by boughtSessionRunsOn
        // would keep the next test's unpaid session from ending.
        BTLE_ServerService.applicationAchetee = false;
        BTLE_ServerService.afficherMess8Min = false;
        BTLE_ServerService.enableFileExport = false;
        BTLE_ServerService.handler = null;
        BTLE_ServerService.derniereDonnee = null;
        BTLE_ServerService.speed = 0;
        BTLE_ServerService.cad = 0;
        BTLE_ServerService.hr = 0;
        ActivityManual.mService = null;
        ActivityAuto.mService = null;
        ActivityAnt.mService = null;
        ActivityGarmin.mService = null;
        WorkoutService.receveurDonnees = null;
        WorkoutService.strideID = -1;
        ServiceCustomReceiver.antStepLength = 1.1f;
        ActivityGarmin.enCours = false;
        ActivityGarmin.seConnecter = false;
        // ownedSkus is a static list that getPurchases reads, so an item added in one test would
        // show up as owned in the next.
        IInAppBillingService.Stub.ownedSkus.clear();
        // Robolectric's defaults change so the phone reports Bluetooth on, multiple advertisement
        // support, the BLE feature and high-accuracy location.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(true);
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Settings.Secure.putInt(context().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    @Override
    protected void after() {
        // Null means the service never made its asyncMaj task during this test.
        if (BTLE_ServerService.asyncMaj != null) {
            BTLE_ServerService.asyncMaj.setStopWork();
        }
    }

    /**
     * Once this package is known to Robolectric's package manager, ConnectIQ.initialize finds it
     * with getApplicationInfo and calls onSdkReady rather than onInitializeError.
     */
    static void installGarminConnect() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.garmin.android.apps.connectmobile";
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    static MainMenuActivity menu() {
        // setup runs create, start and resume with a default intent.
        return Robolectric.buildActivity(MainMenuActivity.class).setup().get();
    }

    /** Opens the screen that the activity asked for. */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> screen) {
        // getNextStartedActivity takes the oldest queued start; if none is queued it gives null
        // and the next line throws a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the app's own intent, so it gets the extras the app put there.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Starts the service that the app asked for; the billing service's binding aside. */
    static <T extends Service> ServiceController<T> start(Class<T> service) {
        Intent intent;
        // Intents with no component or for another class are skipped. If the queue runs out before
        // a match, intent is null and the loop condition throws.
        do {
            intent = shadowOf((Application) context()).getNextStartedService();
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(service.getName()));
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1, after onCreate.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }
}
