/*
 * Background task that repeatedly reads the shared sample list in BTLE_ServerService until it is
 * told to stop. Each pass finds the axis with the largest total amplitude, takes a cadence from
 * threshold crossings on that axis, turns the cadence into a smoothed speed and broadcasts both
 * values to ServiceCustomReceiver. doInBackground holds this object's monitor and waits up to 600
 * ms between passes. mynotify wakes it early and setStopWork ends the loop, both through the same
 * monitor and the inWait flag. getCadence reads only the donneesb snapshot taken at the start of
 * each pass.
 */
package com.ixmetia.treadmill.speedtransmitter;

import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;

//Classe dediee aux calculs, elle est lancee en arriere plan
public class AsyncMaj extends AsyncTask<Void,Void,Void> {
    /**
     * inWait is set just before each wait and cleared by whoever notifies. It stays true after a
     * timed-out wait, so a notify during the next pass has no effect.
     */
    public boolean inWait=false;
    public boolean stopWork = false;
    String TAG="Speed Transmitter";
        /**
         * speed carries over between passes as the base for smoothing, cad is the latest cadence,
         * and donneesb is this pass's copy of the shared list.
         */
        float speed;
        int cad;
        ArrayList<Vecteur3> donneesb;

        @Override
        protected void onPreExecute(){
            // Runs on the UI thread before doInBackground and starts the run from zero speed and
            // cadence.
            inWait=false;
            stopWork=false;
            speed=0f;
            cad=0;
        }

        /**
         * Each term is divided by the full size before it is added, so null entries count in the
         * divisor but add nothing: [(2,4,6), null] gives (1,2,3). An empty list returns (0,0,0).
         */
        public static Vecteur3 moyenneDonnees(ArrayList<Vecteur3> v){
            Vecteur3 moyenne=new Vecteur3(0f,0f,0f);
            for(int i=0;i<v.size();++i){
                Vecteur3 temp;
                temp=v.get(i);
                if(temp!=null) {
                    moyenne.x += temp.x / v.size();
                    moyenne.y += temp.y / v.size();
                    moyenne.z += temp.z / v.size();
                }
            }
            return moyenne;
        }
        //Amplitude
        public static Vecteur3 normeDonnees(ArrayList<Vecteur3> v){
            Vecteur3 norme=new Vecteur3(0f,0f,0f);
            for(int i=0;i<v.size();++i){
                Vecteur3 temp;
                try{
                    temp=v.get(i);
                }catch(Exception e){
                    temp=new Vecteur3(0f,0f,0f);
                }
                if(temp!=null) {
                    norme.x += Math.sqrt(temp.x * temp.x);
                    norme.y += Math.sqrt(temp.y * temp.y);
                    norme.z += Math.sqrt(temp.z * temp.z);
                }
            }
            return norme;
        }

        //On selectionne l'axe avec l'amplitude maximale
        public static int getAxePrincipal(Vecteur3 norme){
            if(norme.x>=norme.y && norme.x>=norme.z)
                return 1;
            else if(norme.y>=norme.x && norme.y>=norme.z)
                return 2;
            else
                return 3;
        }

        //On compte le nombre d'oscillations sur l'axe n par minute
    public int getCadence(int n, float seuil){
        // Counts downward crossings of seuil, where the previous value is above it and the current
        // one below. Comparison starts at index 2 against index 1, so index 0 is never tested. The
        // first crossing only sets the start time; each later one adds to nbPassages and moves the
        // end time. Any exception returns 0.
        try {
            long tempsDebut, tempsFin, c;
            float valeurPrecedente = 0f;
            int nbPassages;
            Vecteur3 temp = new Vecteur3(0f, 0f, 0f);
            if (donneesb.size() > 0) {
                temp = donneesb.get(0);
            }
            c = 0;
            tempsDebut = 0;
            tempsFin = 0;
            nbPassages = 0;
            // Any n outside 1 to 3 matches no case, so c stays 0.
            switch (n) {
                case 1:
                    if (donneesb.size() > 1) valeurPrecedente = donneesb.get(1).x;
                    for (int i = 2; donneesb.size() > i; ++i) {
                        temp = donneesb.get(i);
                        if (valeurPrecedente > seuil && temp.x < seuil) {
                            // A crossing at timestamp 0 leaves tempsDebut unset, since 0 means no
                            // start yet.
                            if (tempsDebut == 0) tempsDebut = temp.timestamp;
                            else {
                                tempsFin = temp.timestamp;
                                nbPassages++;
                            }
                        }
                        valeurPrecedente = temp.x;
                    }
                    // Timestamps are treated as nanoseconds. Four crossings make 3 passages, and
                    // over 2,000,000,000 that gives 3*60e9/2e9 = 90 per minute.
                    if (nbPassages != 0) {
                        c = tempsFin - tempsDebut;
                        if (c != 0)
                            c = (nbPassages * 60l * 1000l * 1000l * 1000l) / c; //cad/minute
                        else
                            c = 0;
                    } else {
                        c = 0;
                    }
                    break;

                case 2:
                    if (donneesb.size() > 1) valeurPrecedente = donneesb.get(1).y;
                    for (int i = 2; donneesb.size() > i; ++i) {
                        temp = donneesb.get(i);
                        if (valeurPrecedente > seuil && temp.y < seuil) {
                            if (tempsDebut == 0) tempsDebut = temp.timestamp;
                            else {
                                tempsFin = temp.timestamp;
                                nbPassages++;
                            }
                        }
                        valeurPrecedente = temp.y;
                    }
                    if (nbPassages != 0) {
                        c = tempsFin - tempsDebut;
                        if (c != 0)
                            c = (nbPassages * 60l * 1000l * 1000l * 1000l) / c; //cad/minute
                        else c = 0;
                    } else {
                        c = 0;
                    }
                    break;

                case 3:
                    if (donneesb.size() > 1) valeurPrecedente = donneesb.get(1).z;
                    for (int i = 2; donneesb.size() > i; ++i) {
                        temp = donneesb.get(i);
                        if (valeurPrecedente > seuil && temp.z < seuil) {
                            if (tempsDebut == 0) tempsDebut = temp.timestamp;
                            else {
                                tempsFin = temp.timestamp;
                                nbPassages++;
                            }
                        }
                        valeurPrecedente = temp.z;
                    }
                    if (nbPassages != 0) {
                        c = tempsFin - tempsDebut;
                        if (c != 0)
                            c = (nbPassages * 60l * 1000l * 1000l * 1000l) / c; //cad/minute
                        else
                            c = 0;
                    } else {
                        c = 0;
                    }
                    break;
            }
            return (int)c;
        }catch(Exception e){return 0;}
    }
        @Override
        protected Void doInBackground(Void... par) {
            // wait needs this monitor and releases it while sleeping. mynotify and setStopWork can
            // only get in during that time.
            synchronized (this){
                while(!stopWork){
                    // While activityType is not 1, nothing is computed or broadcast and the loop
                    // only waits.
                    if(BTLE_ServerService.activityType==1) {
                        // clone makes a shallow copy, so later changes to the list do not affect
                        // this pass, but the Vecteur3 objects are shared.
                        donneesb = (ArrayList<Vecteur3>) BTLE_ServerService.donnees.clone();
                        Vecteur3 norme = normeDonnees(donneesb);
                        Vecteur3 moy = moyenneDonnees(donneesb);
                        int ap = getAxePrincipal(norme);
                        // n is the mean absolute value on the main axis. With an empty snapshot it
                        // is 0f/0 = NaN, so n>1 fails and both outputs reset to zero.
                        float n=0;
                        switch(ap){
                            case 1:
                                n=norme.x/donneesb.size();
                                break;
                            case 2:
                                n=norme.y/donneesb.size();
                                break;
                            case 3:
                                n=norme.z/donneesb.size();
                                break;
                            default:
                                n=6f;
                        }
                        if(n>1) {
                            // Each threshold sits below the axis mean by 0.6 times that axis's
                            // mean absolute value: a mean of 9.8 and a mean absolute value of 10
                            // give 3.8.
                            int cx = getCadence(1, moy.x - 0.60f * norme.x / donneesb.size());
                            int cy = getCadence(2, moy.y - 0.60f * norme.y / donneesb.size());
                            int cz = getCadence(3, moy.z - 0.60f * norme.z / donneesb.size());
                            if(ap==1){
                                // Cadences above 110 are halved with integer division, so 150
                                // becomes 75.
                                if(cx>110)cx/=2;
                                cad=cx;
                            }
                            else if(ap==2){
                                if(cy>110)cy/=2;
                                cad=cy;
                            }
                            else{
                                if(cz>110)cz/=2;
                                cad=cz;
                            }
                            // The step length is scaled by 1 + 0.33*(2*cad - v1)/(v2 - v1), where
                            // v1 and v2 both come from step_length. vT is then cad times the
                            // scaled length divided by 60.
                            float v1 = 166.7f / BTLE_ServerService.step_length;
                            float v2 = 266.7f / (1.35f * BTLE_ServerService.step_length);
                            float v3 =(1 + 0.33f * (cad*2 - v1) / (v2 - v1));
                            v3= BTLE_ServerService.step_length * v3;
                            float vT= cad * v3 / 60;
                            // 3.6f*vT*2 is the candidate speed. Below 40 it is blended in as
                            // speed*(1-alpha) + alpha*candidate, so alpha 0.2, speed 10 and
                            // candidate 12 give 10.4. At 40 or above, speed resets to 0.
                            if (3.6f * vT * 2 < 40) {
                                speed = speed * (1 - BTLE_ServerService.alpha_vitesse) + BTLE_ServerService.alpha_vitesse * (3.6f * vT * 2);
                            }
                            else speed = 0;
                        }
                        else{
                            cad=0;
                            speed=0;
                        }
                        // Sent on every pass while activityType is 1, including zeroed results,
                        // with CAD as an int and SPEED as a float.
                        Intent intent=new Intent(BTLE_ServerService.activity, ServiceCustomReceiver.class);
                        intent.setAction("com.ixmetia.treadmill.speedtransmitter.DATA_AVAILAIBLE");
                        intent.putExtra("com.ixmetia.treadmill.speedtransmitter.CAD",cad);
                        intent.putExtra("com.ixmetia.treadmill.speedtransmitter.SPEED",speed);
                        BTLE_ServerService.activity.sendBroadcast(intent);
                    }
                        try {
                            // Set before waiting so notifiers know a wake-up will land. wait(600)
                            // also returns on its own after 600 ms.
                            inWait=true;
                            wait(600);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                }
                return null;
            }
        }
    /**
     * The worker holds the monitor except while waiting, so this blocks until the current pass
     * reaches wait and then triggers the next pass at once.
     */
    public void mynotify(){
        synchronized (this){
            if(inWait) {
                notify();
                inWait=false;
            }
        }
    }
    /**
     * Blocks until the worker is waiting. The notify then lets the loop see stopWork and return
     * without sitting out the rest of the 600 ms.
     */
    public void setStopWork(){
        synchronized (this){
            stopWork=true;
            if(inWait) {
                notify();
                inWait=false;
            }
        }
    }
}
