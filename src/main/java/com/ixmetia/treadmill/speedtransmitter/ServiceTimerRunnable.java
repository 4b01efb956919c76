/*
 * Self-reposting loop that runs every 500 ms and alternates between a ServiceTimer tick and a
 * heart-rate send, so each of them happens once per second. Nothing in the class stops it; it ends
 * only when its callbacks are removed from the handler.
 */
package com.ixmetia.treadmill.speedtransmitter;

import android.os.Handler;

public class ServiceTimerRunnable implements Runnable {
    public Handler handler;
    public ServiceTimer serviceTimer;
    /**
     * Flips on every run: 0 runs the timer tick, 1 sends heart rate.
     */
    public int state; // state = 0 envoie données utilisateur sinon hr

    public ServiceTimerRunnable(ServiceTimer serviceTimer, Handler handler) {
        this.serviceTimer = serviceTimer;
        this.handler = handler;
        state = 0;
    }

    @Override
    public void run() {
        if (state == 0) {
            serviceTimer.computeNext();
            state = 1;
        } else {
            state = 0;
            BTLE_ServerService.envoiDonneesHr();
        }

        // Reposts itself unconditionally, including after the timer has stopped the service.
        handler.postDelayed(this, 500);
    }
}
