/*
 * Checks the free trial's time limit. An unpaid session from the auto screen ends between 7:59 and
 * 8:01 of looper time: the screen finishes, the service stops itself, speed is zeroed and the end
 * time is stored. The menu then refuses a new start until that time is five minutes old. A bought
 * session runs nine minutes untouched and stores no time.
 */
package com.ixmetia.treadmill.speedtransmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrialLimitTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void unpaidSessionEndsAfterEightMinutesThenTheMenuWaitsFive() {
        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        // The click only queues the ActivityAuto start; Phone.open takes it off the queue.
        menu.get().autoButton.performClick();
        ActivityController<ActivityAuto> screen = Phone.open(menu.get(), ActivityAuto.class);
        // The menu is stopped as if covered, so the later restart().resume() runs its resume code
        // again.
        menu.pause().stop();
        ServiceController<BTLE_ServerService> service = Phone.start(BTLE_ServerService.class);

        // 7 * 60 + 59 = 479 s, one second short of 8 minutes; the next 2 s reach 481 s, so the
        // limit falls between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7 * 60 + 59));
        assertFalse(screen.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.get().isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0f, BTLE_ServerService.speed, 0f);
        long end = System.currentTimeMillis();
        // idleFor moves only the looper's clock, so the stored value is real time and is checked
        // within 1000 ms.
        assertEquals(end, PreferenceManager.getDefaultSharedPreferences(menu.get()).getLong("lastSpeedTransmitterUse", 0), 1000);

        screen.pause().stop().destroy();
        service.destroy();
        menu.restart().resume();
        // The toast appears on resume, before any button is pressed.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your session is over"));
        menu.get().startButton.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You need to wait 5 minutes"));
        // Null means the refused start queued no activity.
        assertNull(shadowOf(menu.get()).getNextStartedActivity());
        // System.currentTimeMillis is the real clock here: the last use moves 5 minutes back instead
        PreferenceManager.getDefaultSharedPreferences(menu.get()).edit().putLong("lastSpeedTransmitterUse", end - 5 * 60 * 1000 - 1).commit();
        // end - 300001 ms makes the last use one millisecond more than 5 minutes old, so the start
        // now goes through to ActivityManual.
        menu.get().startButton.performClick();
        assertEquals(ActivityManual.class.getName(), shadowOf(menu.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void boughtSessionRunsOn() {
        // Set before the menu is built.
        BTLE_ServerService.applicationAchetee = true;
        MainMenuActivity menu = Phone.menu();
        menu.startButton.performClick();
        ActivityController<ActivityManual> screen = Phone.open(menu, ActivityManual.class);
        ServiceController<BTLE_ServerService> service = Phone.start(BTLE_ServerService.class);
        // Nine minutes is past the 8-minute limit that ends an unpaid session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertFalse(screen.get().isFinishing());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(BTLE_ServerService.afficherMess8Min);
        // 0 is the default for a missing key, so no use time was ever written.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(menu).getLong("lastSpeedTransmitterUse", 0));
    }
}
