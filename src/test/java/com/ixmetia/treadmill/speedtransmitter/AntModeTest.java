/*
 * Robolectric tests of the ANT+ mode, from the menu to the ANT screen and the device search, with
 * the search and access callbacks driven by hand through deviceInRange and answer. They check that
 * a chosen stride sensor's speed and cadence reach BTLE_ServerService and the screen, that backing
 * out of the search without a sensor leaves the screen up, and that a refused access closes the
 * screen.
 */
package com.ixmetia.treadmill.speedtransmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult;
import com.ixmetia.treadmill.speedtransmitter.multidevicesearch.Activity_MultiDeviceSearchSampler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class AntModeTest {
    @Rule
    public final Phone phone = new Phone();

    ActivityController<ActivityAnt> screen;
    Activity_MultiDeviceSearchSampler search;

    @Before
    public void setUp() {
        MainMenuActivity menu = Phone.menu();
        menu.antButton.performClick();
        screen = Phone.open(menu, ActivityAnt.class);
        Phone.start(BTLE_ServerService.class);
        // Activity type 2 is the value the service holds after the ANT button.
        assertEquals(2, BTLE_ServerService.activityType);

        search = Phone.open(screen.get(), Activity_MultiDeviceSearchSampler.class).get();
        screen.pause().stop();
    }

    /** The foot pod is chosen among the devices in range. */
    void chooseFootPod() {
        // The heart rate belt is reported too but must not be listed, so only the stride sensor
        // passes the search filter.
        search.mSearch.deviceInRange(new MultiDeviceSearchResult(77, DeviceType.HEARTRATE, "Heart rate belt"));
        search.mSearch.deviceInRange(new MultiDeviceSearchResult(4321, DeviceType.STRIDE_SDM, "Foot pod"));
        ShadowLooper.idleMainLooper();
        ListView list = search.findViewById(R.id.listDevices);
        assertEquals(1, list.getCount());
        assertEquals("4321 Foot pod", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        assertTrue(search.isFinishing());
        // Runs the service the tap started, so strideID can be checked.
        Phone.start(WorkoutService.class);
        assertEquals(4321, WorkoutService.strideID);
        screen.restart().resume();
        // Back on the ANT screen with a sensor chosen, no second search is opened.
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void strideSensorSpeedReachesTheTransmitterScaledByStepLength() {
        chooseFootPod();
        // The access request for device 4321 is answered by hand as granted and tracking.
        WorkoutService.antservice.strideSdmPccReleaseHandle.answer(RequestAccessResult.SUCCESS, DeviceState.TRACKING);
        assertEquals(4321, WorkoutService.antservice.strideSdmPcc.getAntDeviceNumber());
        WorkoutService.antservice.strideSdmPcc.sensorCadence(new BigDecimal(85));
        WorkoutService.antservice.strideSdmPcc.sensorSpeed(new BigDecimal("2.5"));
        ShadowLooper.idleMainLooper();
        // 2.5 m/s × 3.6 = 9 km/h at the base step length.
        assertEquals(9f, BTLE_ServerService.speed, 1e-5f);
        assertEquals(85, BTLE_ServerService.cad);
        assertEquals("9.0", ActivityAnt.speedView.getText().toString());

        // Two plus clicks take the step length from 1.1 to 1.2 m, 0.05 a click. The same 2.5 m/s
        // then becomes 9 × 1.2 / 1.1 ≈ 9.82 km/h, shown as 9.8.
        screen.get().plus.performClick();
        screen.get().plus.performClick();
        WorkoutService.antservice.strideSdmPcc.sensorSpeed(new BigDecimal("2.5"));
        ShadowLooper.idleMainLooper();
        assertEquals(9f * 1.2f / 1.1f, BTLE_ServerService.speed, 1e-4f);
        assertEquals("9.8", ActivityAnt.speedView.getText().toString());
        assertEquals("85", ActivityAnt.cadView.getText().toString());
    }

    @Test
    public void leavingTheSearchWithoutASensorShowsTheWorkoutScreen() {
        // Backing out of the search without a choice must not reopen it; a back press on the
        // screen then brings up the service's confirmation fragment.
        search.onBackPressed();
        assertTrue(search.isFinishing());
        screen.restart().resume();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        screen.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(BTLE_ServerService.confirmation.isAdded());
    }

    @Test
    public void failedAccessClosesTheScreen() {
        chooseFootPod();
        // A refused access shows the result's text as a toast and finishes the ANT screen.
        WorkoutService.antservice.strideSdmPccReleaseHandle.answer(RequestAccessResult.CHANNEL_NOT_AVAILABLE, DeviceState.DEAD);
        assertEquals("Channel Not Available", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().isFinishing());
    }
}
