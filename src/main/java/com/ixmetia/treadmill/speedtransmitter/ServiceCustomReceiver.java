/*
 * Broadcast receiver that feeds external sensor values into the static state of
 * BTLE_ServerService. A step-length broadcast only updates antStepLength. Any other broadcast is
 * treated as a data update: it stores speed, cadence and heart rate, scaling the speed by step
 * length in ANT mode, and rebroadcasts cadence and speed as ACTION_UPDATE_UI through the running
 * service. The step length is static, so it lasts across broadcasts and applies to every later ANT
 * speed.
 */
package com.ixmetia.treadmill.speedtransmitter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ServiceCustomReceiver extends BroadcastReceiver {
    public final String TAG = "TST";
    /**
     * Reference step length; the default 1.1 makes the ANT scale factor exactly 1.
     */
    public static float antStepLength = 1.1f;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A step-length intent without the extra falls back to 1.1, which removes any scaling.
        if ("com.ixmetia.treadmill.speedtransmitter.ACTION_ANT_STEP_LENGTH".equals(intent.getAction())) {
            antStepLength = intent.getFloatExtra("com.ixmetia.treadmill.speedtransmitter.ANT_STEP_LENGTH", 1.1f);
            Log.d(TAG, "step length : " + antStepLength);
        } else {
            Log.d(TAG, "Intent service timer received");
            if (BTLE_ServerService.activityType == 2) {
                // In ANT mode (activityType 2) the speed is rescaled by antStepLength/1.1. For
                // example, a received 10.0 with a step length of 1.21 becomes 11.0. In other modes
                // the value is stored unchanged; a missing extra gives 0.
                BTLE_ServerService.speed = intent.getFloatExtra("com.ixmetia.treadmill.speedtransmitter.SPEED", 0) * antStepLength / 1.1f;
                Log.d(TAG, "ANT value received " + intent.getFloatExtra("com.ixmetia.treadmill.speedtransmitter.SPEED", 0) + " " + BTLE_ServerService.speed + " " + antStepLength);
            } else {
                BTLE_ServerService.speed = intent.getFloatExtra("com.ixmetia.treadmill.speedtransmitter.SPEED", 0);
            }
            // Missing cadence or heart-rate extras store 0.
            BTLE_ServerService.cad = intent.getIntExtra("com.ixmetia.treadmill.speedtransmitter.CAD", 0);
            BTLE_ServerService.hr = intent.getIntExtra("com.ixmetia.treadmill.speedtransmitter.HR", 0);
            final Intent intentServiceData = new Intent();
            intentServiceData.setAction("com.ixmetia.treadmill.speedtransmitter.ACTION_UPDATE_UI");
            intentServiceData.putExtra("com.ixmetia.treadmill.speedtransmitter.CAD", BTLE_ServerService.cad);
            intentServiceData.putExtra("com.ixmetia.treadmill.speedtransmitter.SPEED", BTLE_ServerService.speed);
            // The UI update is sent only while the service instance exists; otherwise the values
            // are stored without any notice.
            if (BTLE_ServerService.mService != null)
                BTLE_ServerService.mService.sendBroadcast(intentServiceData);


        }
    }

}
