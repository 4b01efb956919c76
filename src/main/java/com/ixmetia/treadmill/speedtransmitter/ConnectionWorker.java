package com.ixmetia.treadmill.speedtransmitter;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

public class ConnectionWorker extends Thread{
    protected static Handler handler;


    /**
     *
     * @param handler handler recevant les messages du thread
     *
     * permet d’exécuter en arrière-plan
     */
    public ConnectionWorker(Handler handler) {
        super(ConnectionWorker.class.getName());
        // Static field, so constructing another worker redirects every running worker's messages
        // to the new handler.
        ConnectionWorker.handler = handler;
    }

    /**
     * permet d’exécuter en arrière-plan
     */
    @Override
    public void run() {
        super.run();
        Log.d(this.getClass().getName(), "Thread started");
        // SystemClock.sleep keeps the interrupt flag, so interrupting ends the loop within about
        // one second.
        while (!this.isInterrupted()) {
            //Send message to update UI thread.
            Message message = handler.obtainMessage();
            BTLE_ServerService.tempsActivite = System.currentTimeMillis() - BTLE_ServerService.debutActivite;
            //Use is limited to 8 minutes unless the application was purchased.
            if(BTLE_ServerService.tempsActivite > 480000 && !BTLE_ServerService.applicationAchetee){
                // false tells the handler that 480000 ms have passed without purchase.
                message.obj = false;
            }
            else{
                message.obj = true;
            }
            handler.sendMessage(message);
            //Pause thread.
            SystemClock.sleep(1000);
        }
    }
}
