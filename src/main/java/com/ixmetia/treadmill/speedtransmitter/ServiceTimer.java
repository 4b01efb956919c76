/*
 * Tick logic for a running workout session, called once per second by ServiceTimerRunnable. Each
 * tick pushes the current data over the BLE GATT server if one exists, broadcasts ACTION_TICK, and
 * counts the tick in time. In an unlicensed session, reaching 480 ticks ends the session: speed is
 * set to 0, the end time is saved for the main menu's five-minute gate, ACTION_TIMEOVER is
 * broadcast and the service stops itself. In activity type 1 it also broadcasts the current
 * cadence and speed.
 */
package com.ixmetia.treadmill.speedtransmitter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class ServiceTimer {
    final String TAG = "TST";
    /**
     * Tick counter, started at 0 and raised once per computeNext.
     */
    public int time = 0;
    /**
     * Snapshot of the licence state, taken when the timer is built; it does not follow later
     * changes to the flag.
     */
    public Boolean isPurchased;

    public ServiceTimer() {
        this.isPurchased = BTLE_ServerService.applicationAchetee;
        Log.d(TAG, "acheté : " + this.isPurchased);
        time = 0;
    }

    /**
     * Lets the caller give the licence state directly instead of reading the service flag.
     */
    public ServiceTimer(Boolean isLicenced) {
        this.isPurchased = isLicenced;
        time = 0;
    }

    public void sendHRNotif() {
    }

    /**
     * Depends on BTLE_ServerService.mService being set, since every broadcast here goes through
     * it.
     */
    public void computeNext() {
        Log.d(TAG, "Compute next : " + time);
        if (BTLE_ServerService.btGattServer != null) {
            BTLE_ServerService.envoiDonnees();
        }
        final Intent intent = new Intent(BTLE_ServerService.mService, DonneesActivity.class);

        intent.setAction("com.ixmetia.treadmill.speedtransmitter.ACTION_TICK");
        BTLE_ServerService.mService.sendBroadcast(intent);
        time++;

        //limitation a 8min
        if ((isPurchased == false) && (time >= (8 * 60))) { //si pas acheté et 8min dépassés
            BTLE_ServerService.afficherMess8Min = true;
            BTLE_ServerService.speed = 0f;
            //Enregistrement dans prefs
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(BTLE_ServerService.activity);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Read by the main menu buttons, which block a new free session for five minutes after
            // this timestamp.
            editor.putLong("lastSpeedTransmitterUse", System.currentTimeMillis());
            editor.commit();
            final Intent intent2 = new Intent(BTLE_ServerService.mService, DonneesActivity.class);

            intent2.setAction("com.ixmetia.treadmill.speedtransmitter.ACTION_TIMEOVER");
            BTLE_ServerService.mService.sendBroadcast(intent2);
            // The stop is requested, and the activity-type-1 broadcasts below still run during
            // this tick.
            BTLE_ServerService.mService.stopSelf(); ///LA ligne pour stopper le service
        }


        // Type 1 sends two broadcasts: DATA_AVAILAIBLE for the data screen and ACTION_UPDATE_UI
        // for other listeners, both with cadence and speed.
        if (BTLE_ServerService.activityType == 1) {

            //On envoie les données à l'activité avec un intent
            final Intent intent2 = new Intent(BTLE_ServerService.mService, DonneesActivity.class);
            intent2.setAction("com.ixmetia.treadmill.speedtransmitter.DATA_AVAILAIBLE");
            intent2.putExtra("com.ixmetia.treadmill.speedtransmitter.CAD", BTLE_ServerService.cad);
            intent2.putExtra("com.ixmetia.treadmill.speedtransmitter.SPEED", BTLE_ServerService.speed);
            BTLE_ServerService.mService.sendBroadcast(intent2);

            final Intent intentServiceData = new Intent();
            intentServiceData.setAction("com.ixmetia.treadmill.speedtransmitter.ACTION_UPDATE_UI");
            intentServiceData.putExtra("com.ixmetia.treadmill.speedtransmitter.CAD", BTLE_ServerService.cad);
            intentServiceData.putExtra("com.ixmetia.treadmill.speedtransmitter.SPEED", BTLE_ServerService.speed);
            BTLE_ServerService.mService.sendBroadcast(intentServiceData);
        }
    }
}
