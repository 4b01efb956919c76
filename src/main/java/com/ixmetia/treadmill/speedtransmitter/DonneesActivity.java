/*
 * Broadcast receiver that finishes BTLE_ServerService.activity on the ACTION_TIMEOVER action. It
 * can also push its speed, cad and hr fields to ServiceCustomReceiver.
 */
package com.ixmetia.treadmill.speedtransmitter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DonneesActivity extends BroadcastReceiver {
    public final String TAG="TST";
    public float speed=0f;
    public int cad=0;
    public int hr=0;
    public Context context=null;

    public DonneesActivity() {
        super();
        this.context = null;
    }

    public DonneesActivity(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every other action is ignored.
        if(intent.getAction().equals("com.ixmetia.treadmill.speedtransmitter.ACTION_TIMEOVER")){
            Log.d(TAG,"Intent finish activity received");
            BTLE_ServerService.activity.finish();
        }
    }

    /**
     * Sends an explicit intent with no action. context must come from the one-argument
     * constructor, because the no-argument one leaves it null and sendBroadcast would then throw.
     */
    public void updateService(){
        Intent intent=new Intent(context,ServiceCustomReceiver.class);
        intent.putExtra("com.ixmetia.treadmill.speedtransmitter.SPEED",speed);
        intent.putExtra("com.ixmetia.treadmill.speedtransmitter.CAD",cad);
        intent.putExtra("com.ixmetia.treadmill.speedtransmitter.HR",hr);
        context.sendBroadcast(intent);
    }
}
