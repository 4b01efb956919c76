/*
 * Robolectric tests of the manual mode and of BTLE_ServerService as a BLE peripheral. setUp opens
 * the manual screen from the menu and starts the service. stack, measurement and subscribe let a
 * test act as the Bluetooth stack by sending the callbacks a real client would cause, and
 * GarminModeTest reuses them. The tests cover set points, the plus and minus limits, km/h and mph,
 * advertising and notifications, read answers, starting with no screen or with Bluetooth off, and
 * the stop confirmation.
 */
package com.ixmetia.treadmill.speedtransmitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ManualModeTest {
    @Rule
    public final Phone phone = new Phone();

    static final UUID RSC = UUID.fromString(BTLE_ServerService.BT_RSC_SERVICE_UUID);

    ActivityController<ActivityManual> screen;
    ActivityManual manual;
    ServiceController<BTLE_ServerService> service;

    @Before
    public void setUp() {
        // A known name, so the last test can see it restored after the service renamed the
        // adapter.
        BluetoothAdapter.getDefaultAdapter().setName("My phone");
        MainMenuActivity menu = Phone.menu();
        menu.startButton.performClick();
        screen = Phone.open(menu, ActivityManual.class);
        manual = screen.get();
        service = Phone.start(BTLE_ServerService.class);
    }

    /**
     * The callback the service registered with its GATT server; calling it plays the part of the
     * stack.
     */
    static BluetoothGattServerCallback stack() {
        return shadowOf(BTLE_ServerService.btGattServer).getGattServerCallback();
    }

    static BluetoothGattCharacteristic measurement() {
        return BTLE_ServerService.btGattServer.getService(RSC).getCharacteristic(UUID.fromString(BTLE_ServerService.BT_RSC_MEASUREMENT_CHAR_UUID));
    }

    /**
     * Writes the client characteristic configuration descriptor with {enable, 0}, where 1 turns
     * notifications on for that client and 0 turns them off. The write asks for a response.
     */
    static void subscribe(BluetoothDevice client, BluetoothGattCharacteristic characteristic, int enable) {
        stack().onDescriptorWriteRequest(client, 1, characteristic.getDescriptor(UUID.fromString(BTLE_ServerService.CLIENT_CHARACTERISTIC_CONFIG)),
                false, true, 0, new byte[]{(byte) enable, 0});
    }

    @Test
    public void setPointReachesTheTransmitter() {
        // The 6 min/km button gives 60 / 6 = 10 km/h.
        manual.consigne6.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(10f, BTLE_ServerService.speed, 0f);
        assertEquals("10.0", manual.manualSpeed.getText().toString());
        assertEquals("6m00s", manual.manualPace.getText().toString());

        // After 12.5 the field holds a lone dot, yet the custom button sends 12.5 and saves it, so
        // text that is not a number leaves the last valid value.
        manual.textButtonInput.setText("12.5");
        manual.textButtonInput.setText(".");
        manual.consigne13.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(12.5f, BTLE_ServerService.speed, 0f);
        assertEquals(12.5f, PreferenceManager.getDefaultSharedPreferences(manual).getFloat("TSTCustomSpeed", 0), 0f);
    }

    @Test
    public void plusMinusStayBetweenZeroAndTwentyTwoAndMphSwitches() {
        // Minus at zero stays at zero, and plus then adds 0.1.
        manual.speedMoins.performClick();
        assertEquals(0f, ActivityManual.da.speed, 0f);
        manual.speedPlus.performClick();
        assertEquals(0.1f, ActivityManual.da.speed, 1e-6f);
        manual.consigne12.performClick();
        // Seven plus clicks from the consigne12 speed end at the 22 km/h cap, and one minus then
        // gives 21.
        for (int i = 0; i < 7; i++) {
            manual.speedPlus.performClick();
        }
        assertEquals(22f, ActivityManual.da.speed, 0f);
        manual.speedMoins.performClick();
        assertEquals(21f, ActivityManual.da.speed, 0f);

        manual.consigne6.performClick();
        // In mph, 10 km/h shows as 10 / 1.60934 ≈ 6.2, and the 6 min/km pace as 6 × 1.60934 ≈ 9.66
        // min, that is 9m39s. A plus click adds 0.1 mph, stored as 0.160934 km/h.
        manual.selectMile.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(manual).getBoolean("isMileUnit", false));
        assertEquals("mph", manual.selectMile.getText().toString());
        assertEquals("6.2", manual.manualSpeed.getText().toString());
        assertEquals("9m39s", manual.manualPace.getText().toString());
        manual.speedPlus.performClick();
        assertEquals(10f + 0.1f * 1.60934f, ActivityManual.da.speed, 1e-5f);
    }

    @Test
    public void transmitterAdvertisesAndNotifiesSubscribedClients() {
        BTLE_ServerService transmitter = service.get();
        // While it runs, the service renames the adapter and stays in the foreground.
        assertEquals("Speed T", BluetoothAdapter.getDefaultAdapter().getName());
        assertTrue(shadowOf(transmitter).getLastForegroundNotification() != null);
        assertEquals(3, BTLE_ServerService.btGattServer.getServices().size());
        // Advertising starts only once the RSC service is added, even after the other two have
        // been added.
        for (String uuid : new String[]{BTLE_ServerService.BTLE_DEVICE_INFORMATION_SERVICE, BTLE_ServerService.BT_GENERIC_ACCESS_SERVICE_UUID}) {
            stack().onServiceAdded(0, BTLE_ServerService.btGattServer.getService(UUID.fromString(uuid)));
        }
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        stack().onServiceAdded(0, BTLE_ServerService.btGattServer.getService(RSC));
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());

        manual.consigne6.performClick();
        BluetoothDevice watch = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        BluetoothDevice second = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        // The second client subscribes twice but is counted once.
        subscribe(watch, measurement(), 1);
        subscribe(second, measurement(), 1);
        subscribe(second, measurement(), 1);
        assertEquals(2, BTLE_ServerService.devicesConnected.size());
        // One second on the main looper lets the measurement go out.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 10 km/h is 2.78 m/s, 711 in 1/256 m/s
        assertArrayEquals(new byte[]{0, (byte) 0xC7, 0x02, 0}, measurement().getValue());
        // Notifications go out one at a time. After the first went to the watch, the second client
        // waits in the queue, and onNotificationSent for the watch lets it go, which empties the
        // queue.
        assertEquals(List.of(second), BTLE_ServerService.listeAEnvoyer);
        stack().onNotificationSent(watch, 0);
        assertTrue(BTLE_ServerService.listeAEnvoyer.isEmpty());

        // Unsubscribing one client and disconnecting the other both remove them from the set.
        subscribe(watch, measurement(), 0);
        stack().onConnectionStateChange(second, 0, 0);
        assertTrue(BTLE_ServerService.devicesConnected.isEmpty());
    }

    @Test
    public void readRequestsAnswer() {
        BluetoothDevice watch = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        manual.consigne6.performClick();
        ShadowLooper.idleMainLooper();
        BluetoothGattService info = BTLE_ServerService.btGattServer.getService(UUID.fromString(BTLE_ServerService.BTLE_DEVICE_INFORMATION_SERVICE));
        // Each request adds a response, in order: the measurement, the feature value {0, 0}, and
        // the firmware and model strings. Index 4 is left unchecked. Then comes the descriptor
        // read showing notifications on as {1, 0}, and a read at offset 1 answered with no value.
        stack().onCharacteristicReadRequest(watch, 1, 0, measurement());
        stack().onCharacteristicReadRequest(watch, 2, 0, BTLE_ServerService.btGattServer.getService(RSC).getCharacteristic(UUID.fromString(BTLE_ServerService.BT_RSC_FEATURE_CHAR_UUID)));
        stack().onCharacteristicReadRequest(watch, 3, 0, info.getCharacteristic(UUID.fromString(BTLE_ServerService.BTLE_FIRMWARE_REV_STRING_CHAR)));
        stack().onCharacteristicReadRequest(watch, 4, 0, info.getCharacteristic(UUID.fromString(BTLE_ServerService.BTLE_MODEL_NUMBER_STRING_CHAR)));
        subscribe(watch, measurement(), 1);
        stack().onDescriptorReadRequest(watch, 5, 0, measurement().getDescriptors().get(0));
        stack().onDescriptorReadRequest(watch, 6, 1, measurement().getDescriptors().get(0));
        List<byte[]> responses = shadowOf(BTLE_ServerService.btGattServer).getResponses();
        assertArrayEquals(new byte[]{0, (byte) 0xC7, 0x02, 0}, responses.get(0));
        assertArrayEquals(new byte[]{0, 0}, responses.get(1));
        assertEquals("3.0", new String(responses.get(2)));
        assertEquals("TST", new String(responses.get(3)));
        assertArrayEquals(new byte[]{1, 0}, responses.get(5));
        assertNull(responses.get(6));
    }

    @Test
    public void serviceStartedWithNoScreenShowsItsNotification() {
        service.destroy();
        // With no screen set, a further start command still makes the service post its foreground
        // notification.
        BTLE_ServerService.activity = null;
        BTLE_ServerService restarted = Robolectric.buildService(BTLE_ServerService.class,
                new Intent(Phone.context(), BTLE_ServerService.class)).create().startCommand(0, 2).get();
        assertNotNull(shadowOf(restarted).getLastForegroundNotification());
    }

    @Test
    public void withBluetoothOffTheServiceStopsWithItsTimer() {
        service.destroy();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off the service asks for it with a toast. After destroy, two more seconds
        // bring no further toast, so the service's timer ends with it.
        ServiceController<BTLE_ServerService> again = Robolectric.buildService(BTLE_ServerService.class,
                new Intent(Phone.context(), BTLE_ServerService.class)).create().startCommand(0, 2);
        assertEquals("You need to switch Bluetooth ON", ShadowToast.getTextOfLatestToast());
        again.destroy();
        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void stopAsksBeforeClosing() {
        // Stop asks for confirmation, and the negative button keeps the screen.
        manual.stop.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to stop workout ?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(manual.isFinishing());

        // The back key shows the same question. Confirming finishes the screen, the service stops
        // itself, and the adapter gets its name back.
        manual.onBackPressed();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(manual.isFinishing());
        screen.destroy();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals("My phone", BluetoothAdapter.getDefaultAdapter().getName());
    }
}
