/*
 * Robolectric tests of the Garmin watch mode. They use a Connect IQ instance whose known devices
 * are set by hand and reach the device list from the menu. Messages from the watch app become
 * speed, cadence and heart rate on the screen and in the GATT server's characteristics. A second
 * test leaves the app off the watch and follows the dialog to the store.
 */
package com.ixmetia.treadmill.speedtransmitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQDevice;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class GarminModeTest {
    @Rule
    public final Phone phone = new Phone();

    static final UUID HEART_RATE = UUID.fromString(BTLE_ServerService.HEART_RATE_SERVICE);

    IQDevice watch = new IQDevice(1234, "Forerunner");
    ActivityController<ActivityGarmin> screen;

    @Before
    public void setUp() {
        // Needed because the menu refuses the Garmin mode when Garmin Connect is not installed, as
        // MainMenuTest checks.
        Phone.installGarminConnect();
        ConnectIQ connectIQ = ConnectIQ.getInstance(Phone.context(), ConnectIQ.IQConnectType.WIRELESS);
        // Cleared first so the list starts with only the watch.
        connectIQ.knownDevices.clear();
        connectIQ.knownDevices.add(watch);
    }

    /** From the menu to the device list, where the watch is chosen. */
    void chooseWatch() {
        MainMenuActivity menu = Phone.menu();
        menu.garminButton.performClick();
        screen = Phone.open(menu, ActivityGarmin.class);
        Phone.start(BTLE_ServerService.class);
        MainActivity list = Phone.open(screen.get(), MainActivity.class).get();
        screen.pause().stop();

        // Before any status change the row shows UNKNOWN; after deviceStatusChanged the same row
        // shows CONNECTED.
        TextView status = (TextView) list.mAdapter.getView(0, null, list.mListView).findViewById(android.R.id.text2);
        assertEquals("UNKNOWN", status.getText().toString());
        ConnectIQ.getInstance().deviceStatusChanged(watch, IQDevice.IQDeviceStatus.CONNECTED);
        TextView row = (TextView) list.mAdapter.getView(0, null, list.mListView).findViewById(android.R.id.text1);
        status = (TextView) list.mAdapter.getView(0, null, list.mListView).findViewById(android.R.id.text2);
        assertEquals("Forerunner", row.getText().toString());
        assertEquals("CONNECTED", status.getText().toString());

        // A device added after the list was built appears only once the load menu item refills the
        // list, which then has two rows.
        ConnectIQ.getInstance().knownDevices.add(new IQDevice(5678, "Fenix"));
        shadowOf(list).clickMenuItem(R.id.load_devices);
        assertEquals(2, list.mListView.getCount());
        shadowOf(list.mListView).performItemClick(0);
        assertTrue(list.isFinishing());
        // The chosen watch's identifier is kept for the Garmin screen.
        assertEquals(1234, ActivityGarmin.mDeviceIdentifier);
        screen.restart().resume();
    }

    @Test
    public void watchMessagesReachTheTransmitter() {
        // With the app installed on the watch, the screen asks the watch to open it, as the toast
        // shows.
        watch.installedApps.add(ActivityGarmin.MY_APP);
        chooseWatch();
        assertEquals("App Status: PROMPT_SHOWN_ON_DEVICE", ShadowToast.getTextOfLatestToast());

        // In this mode advertising waits for both the RSC and the heart rate service; after RSC
        // alone no request is made.
        ManualModeTest.stack().onServiceAdded(0, BTLE_ServerService.btGattServer.getService(ManualModeTest.RSC));
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        ManualModeTest.stack().onServiceAdded(0, BTLE_ServerService.btGattServer.getService(HEART_RATE));
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        BluetoothGattCharacteristic heartRate = BTLE_ServerService.btGattServer.getService(HEART_RATE)
                .getCharacteristic(UUID.fromString(BTLE_ServerService.HEART_RATE_MEASUREMENT));
        BluetoothDevice client = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // Turns heart rate notifications on for this client.
        ManualModeTest.subscribe(client, heartRate, 1);

        // speed 711 (10 km/h), heart rate 150, cadence 170 in one number, after one that is no number
        ConnectIQ.getInstance().messageFromApp(watch, ActivityGarmin.MY_APP, List.of("hello", "46634666"));
        // The message that is not a number is skipped, and the two seconds let the notifications
        // go out. 46634666 = 711 × 65536 + 150 × 256 + 170, that is speed, then heart rate, then
        // cadence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // 711 / 256 m/s × 3.6 ≈ 10.0 km/h. The cadence of 170 is stored as 85.
        assertEquals(711 * 3.6f / 256f, BTLE_ServerService.speed, 1e-4f);
        assertEquals(85, BTLE_ServerService.cad);
        assertEquals(150, BTLE_ServerService.hr);
        assertEquals("10.0", ActivityGarmin.speedView.getText().toString());
        assertEquals("85", ActivityGarmin.cadView.getText().toString());
        // The heart rate value is a flags byte of 0 and then 150 as one byte. The RSC value is
        // flags 0, speed 711 little-endian as 0xC7 0x02, and cadence 85.
        assertArrayEquals(new byte[]{0, (byte) 150}, heartRate.getValue());
        assertArrayEquals(new byte[]{0, (byte) 0xC7, 0x02, 85}, ManualModeTest.measurement().getValue());

        // a longer step, kept while the screen is off; then heart rate 160, read before it is notified
        screen.get().plus.performClick();
        screen.get().plus.performClick();
        // Stopping and resuming the screen keeps the longer step. The next message is 711 × 65536
        // + 160 × 256 + 170 = 46637226, with heart rate 160.
        screen.pause().stop().restart().resume();
        ConnectIQ.getInstance().messageFromApp(watch, ActivityGarmin.MY_APP, List.of("46637226"));
        ShadowLooper.idleMainLooper();
        assertEquals(711 * 3.6f / 256f * 1.2f / 1.1f, BTLE_ServerService.speed, 1e-4f);
        // The read answers with the latest heart rate even though no notification has carried it
        // yet.
        ManualModeTest.stack().onCharacteristicReadRequest(client, 9, 0, heartRate);
        List<byte[]> responses = shadowOf(BTLE_ServerService.btGattServer).getResponses();
        assertArrayEquals(new byte[]{0, (byte) 160}, responses.get(responses.size() - 1));
    }

    @Test
    public void appMissingOnTheWatchOpensTheStore() {
        chooseWatch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("App not installed", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the dialog opens an activity in the Garmin Connect package.
        Intent store = shadowOf((Application) Phone.context()).getNextStartedActivity();
        assertEquals("com.garmin.android.apps.connectmobile", store.getPackage());
    }
}
