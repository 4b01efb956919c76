/*
 * Robolectric tests of the accelerometer mode. A linear-acceleration sensor is added to the shadow
 * sensor manager, and feed sends synthetic x-axis samples to its listeners. settle waits for the
 * service's background AsyncMaj passes, stops them and runs the posted UI updates. The tests cover
 * cadence and speed from a walking rhythm, zero from a still phone, the step-length limits and
 * their saving, and the record file written on stop.
 */
package com.ixmetia.treadmill.speedtransmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoModeTest {
    @Rule
    public final Phone phone = new Phone();

    // Cadence 100 and step length 1.1 m give 20.72 km/h by AsyncMaj's formula
    static final float WALKING_SPEED = 20.7245f;

    Sensor sensor;
    long time;
    ActivityController<ActivityAuto> screen;
    ActivityAuto auto;
    ServiceController<BTLE_ServerService> service;

    @Before
    public void setUp() {
        // Added before the service starts, so the service finds a sensor to listen to.
        sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf((SensorManager) Phone.context().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
    }

    void startFromMenu() {
        MainMenuActivity menu = Phone.menu();
        menu.autoButton.performClick();
        screen = Phone.open(menu, ActivityAuto.class);
        auto = screen.get();
        service = Phone.start(BTLE_ServerService.class);
    }

    /** Samples every 20 ms on the x axis: a sine of 0.6 s (100 steps a minute), or a still phone. */
    void feed(int samples, float amplitude) {
        SensorManager sensors = (SensorManager) Phone.context().getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < samples; i++) {
            // time is kept across calls so timestamps keep rising; 20 ms steps make 50 samples a
            // second.
            time += 20_000_000L;
            // A period of 30 samples × 20 ms = 0.6 s, one step each, so 60 / 0.6 = 100 steps a
            // minute.
            float x = (float) (amplitude * Math.sin(2 * Math.PI * i / 30));
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setTimestamp(time).setValues(new float[]{x, 0, 0}).build());
        }
    }

    void settle() throws InterruptedException {
        // Real sleeps are used because AsyncMaj runs on its own thread. The 700 ms exceed the 0.6
        // s between passes, so the last pass ends before the main looper is run.
        Thread.sleep(4000);
        BTLE_ServerService.asyncMaj.setStopWork();
        Thread.sleep(700);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void walkingRhythmGivesCadenceAndSpeed() throws Exception {
        startFromMenu();
        feed(400, 4);
        settle();
        assertEquals(100, BTLE_ServerService.cad);
        List<Vecteur3> window = BTLE_ServerService.donnees;
        // 400 samples span 8 s, yet the kept window spans exactly 6 s from its first to its last
        // timestamp.
        assertEquals(6_000_000_000L, window.get(window.size() - 1).timestamp - window.get(0).timestamp);
        float speed = BTLE_ServerService.speed;
        // smoothed towards WALKING_SPEED, 30 % a pass, a pass every 0.6 s
        assertTrue(speed > 0.85f * WALKING_SPEED && speed < WALKING_SPEED + 1e-3f);
        // The screen shows the speed rounded to one decimal.
        assertEquals(Float.toString(Math.round(speed * 10) / 10f), ActivityAuto.speedView.getText().toString());
        assertEquals("100", ActivityAuto.cadView.getText().toString());
    }

    @Test
    public void stillPhoneGivesZero() throws Exception {
        // Non-zero values are set first, so the zeros below prove the service wrote them.
        BTLE_ServerService.speed = 8;
        BTLE_ServerService.cad = 80;
        startFromMenu();
        // An amplitude of 0.01 is too small to count as steps.
        feed(400, 0.01f);
        settle();
        assertEquals(0, BTLE_ServerService.cad);
        assertEquals(0f, BTLE_ServerService.speed, 0f);
        assertEquals("0.0", ActivityAuto.speedView.getText().toString());
        assertEquals("0", ActivityAuto.cadView.getText().toString());
    }

    @Test
    public void stepLengthStaysBetweenHalfAndOneAndAHalfAndIsSaved() {
        startFromMenu();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The service holds a wake lock while it runs and releases it when destroyed, as checked
        // below.
        assertTrue(wakeLock.isHeld());
        // Ten clicks are more than the range needs, and the value stops at the 1.5 cap.
        // Twenty-five minus clicks stop at 0.5, and one plus then gives 0.55, so a click is 0.05.
        for (int i = 0; i < 10; i++) {
            auto.plus.performClick();
        }
        assertEquals(1.5f, BTLE_ServerService.step_length, 1e-4f);
        for (int i = 0; i < 25; i++) {
            auto.moins.performClick();
        }
        assertEquals(0.5f, BTLE_ServerService.step_length, 1e-4f);
        auto.plus.performClick();
        auto.save.performClick();
        assertEquals(0.55f, PreferenceManager.getDefaultSharedPreferences(auto).getFloat("transmitterStepLength", 0), 1e-4f);

        screen.pause().stop().destroy();
        service.destroy();
        assertFalse(wakeLock.isHeld());
        // A different value in memory proves that the 0.55 shown next comes from the saved
        // preference.
        BTLE_ServerService.step_length = 1.05f;
        startFromMenu();
        assertEquals("0.55", ActivityAuto.stepLengthValue.getText().toString());
    }

    @Test
    public void stopWritesTheRecord() throws Exception {
        // Turns on the record file that is checked at the end.
        BTLE_ServerService.enableFileExport = true;
        startFromMenu();
        feed(100, 4);
        auto.stop.performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A confirmed stop finishes the screen, and destroying the screen makes the service stop
        // itself.
        assertTrue(auto.isFinishing());
        // the record waits in AsyncTask's queue until the service's AsyncMaj stops
        screen.pause().stop().destroy();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File[] records = documents.listFiles((dir, name) -> name.startsWith("accel") && name.endsWith(".txt"));
        assertEquals(1, records.length);
        List<String> lines = Files.readAllLines(records[0].toPath());
        // The file is written in the background, so it is polled for up to 2 s until it holds 99
        // lines.
        for (int i = 0; i < 20 && lines.size() < 99; i++) {
            Thread.sleep(100);
            lines = Files.readAllLines(records[0].toPath());
        }
        assertEquals(99, lines.size());
        String[] first = lines.get(0).split("\t");
        assertEquals(5, first.length);
        // The first sample sits at 20 ms, written as 0.02 s, and the second column holds the first
        // recorded x value.
        assertEquals("0.02", first[0]);
        assertEquals(BTLE_ServerService.listeEnregistrement.get(0).x, Float.parseFloat(first[1]), 0f);
        assertEquals("1.0", first[4]);
    }
}
