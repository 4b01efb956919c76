/*
 * Robolectric tests of the launcher menu. They check that its buttons and logo show, where the
 * licence comes from, which screen each mode button opens, and the order of the checks that can
 * stop a mode. They also cover the help and arcade links and how a purchase result is handled.
 */
package com.ixmetia.treadmill.speedtransmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void launcherShowsItsButtonsAndLogo() throws Exception {
        MainMenuActivity menu = Phone.menu();
        for (View button : new View[]{menu.startButton, menu.autoButton, menu.antButton, menu.garminButton,
                menu.helpButton, menu.purchaseButton, menu.imageArcade}) {
            assertTrue(button.isShown());
        }
        // The logo appears only after a short wait and a main looper run, and then as a bitmap.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(menu.imageArcade.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void licenceComesFromPreferencesOrTheStore() {
        assertEquals(View.VISIBLE, Phone.menu().purchaseButton.getVisibility());

        // A TSTfv preference of 1 counts as bought and hides the purchase button.
        PreferenceManager.getDefaultSharedPreferences(Phone.context()).edit().putInt("TSTfv", 1).commit();
        assertEquals(View.INVISIBLE, Phone.menu().purchaseButton.getVisibility());

        PreferenceManager.getDefaultSharedPreferences(Phone.context()).edit().clear().commit();
        BTLE_ServerService.applicationAchetee = false;
        // With preferences cleared, an owned full-licence SKU reported by the billing stub marks
        // the app bought and writes TSTfv = 1.
        IInAppBillingService.Stub.ownedSkus.add(MainMenuActivity.SKU_FULL_LICENCE);
        Phone.menu();
        assertTrue(BTLE_ServerService.applicationAchetee);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(Phone.context()).getInt("TSTfv", 0));
    }

    @Test
    public void modeButtonsOpenTheirScreens() {
        Phone.installGarminConnect();
        MainMenuActivity menu = Phone.menu();
        View[] buttons = {menu.startButton, menu.autoButton, menu.antButton, menu.garminButton};
        Class<?>[] screens = {ActivityManual.class, ActivityAuto.class, ActivityAnt.class, ActivityGarmin.class};
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].performClick();
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
        // Opening the modes leaves both chosen-sensor IDs at -1.
        assertEquals(-1, WorkoutService.strideID);
        assertEquals(-1, ActivityGarmin.mDeviceIdentifier);
    }

    @Test
    public void modeGateChecksInOrder() {
        MainMenuActivity menu = Phone.menu();
        // Last use was one minute ago, so for an unpaid app every mode button is refused with the
        // wait toast and nothing starts.
        PreferenceManager.getDefaultSharedPreferences(menu).edit()
                .putLong("lastSpeedTransmitterUse", System.currentTimeMillis() - 60000).commit();
        for (View button : new View[]{menu.startButton, menu.autoButton, menu.antButton, menu.garminButton}) {
            button.performClick();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You need to wait 5 minutes"));
            assertNull(shadowOf(menu).getNextStartedActivity());
        }

        // Once the app is paid, the wait no longer applies. With Bluetooth off, the manual button
        // then asks to enable it instead of opening its screen.
        BTLE_ServerService.applicationAchetee = true;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        menu.startButton.performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(menu).getNextStartedActivity().getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With Bluetooth on, the Garmin button still stops when Garmin Connect is missing, with a
        // toast and no activity.
        menu.garminButton.performClick();
        assertEquals("You need to install Garmin Connect", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());

        // With location off, the auto button opens the location settings, and only that one
        // activity is started.
        Settings.Secure.putInt(menu.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        menu.autoButton.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(menu).getNextStartedActivity().getAction());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void helpAndArcadeOpenTheirPages() {
        MainMenuActivity menu = Phone.menu();
        // Help and the arcade logo both open their pages through ACTION_VIEW intents.
        menu.helpButton.performClick();
        Intent help = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://vendor.example/treadmill-speed-transmitter", help.getDataString());
        menu.imageArcade.performClick();
        assertEquals("http://vendor.example/arcade-running-about", shadowOf(menu).getNextStartedActivity().getDataString());
    }

    @Test
    public void purchaseStaysUnpaidUntilAPurchaseResult() {
        MainMenuActivity menu = Phone.menu();
        menu.purchaseButton.performClick();
        assertFalse(BTLE_ServerService.applicationAchetee);
        // Tapping purchase alone does not mark the app bought, and the log shows that the request
        // failed.
        assertTrue(ShadowLog.getLogsForTag(MainMenuActivity.TAG).stream().anyMatch(l -> l.msg.equals("Unable to purchase item.")));

        // Request code 1001 with data that is not valid JSON logs the parse failure and leaves the
        // app unpaid.
        menu.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{productId:"));
        assertFalse(BTLE_ServerService.applicationAchetee);
        assertTrue(ShadowLog.getLogsForTag(MainMenuActivity.TAG).stream().anyMatch(l -> l.msg.equals("Failed to parse purchase data.")));

        // A purchase of full_version with an empty developer payload is accepted: the app is
        // marked bought and the button hidden.
        menu.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA",
                "{\"productId\":\"full_version\",\"developerPayload\":\"\"}"));
        assertTrue(BTLE_ServerService.applicationAchetee);
        assertEquals(View.INVISIBLE, menu.purchaseButton.getVisibility());
    }
}
