/*
 * Manual treadmill speed screen that starts BTLE_ServerService and lets the user set a target
 * speed. Preset buttons and a custom button set da.speed directly, and the +/- buttons step it
 * within 0 to 22. Each change goes through majSpeedTxt, which calls da.updateService and redraws
 * the speed and pace. The speed is always kept in km/h, and the km/h / mph toggle only changes how
 * it is shown and how big the steps are. restaurer rebuilds the layout and listeners on every
 * onCreate and onStart, with state shared through static fields and the preferences "isMileUnit"
 * and "TSTCustomSpeed".
 */
package com.ixmetia.treadmill.speedtransmitter;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class ActivityManual extends AppCompatActivity {

    String TAG = "Speed Transmittter";
    /**
     * consigne1 to consigne12 are presets for 5 to 16 km/h, consigne0 sets speed 0, and consigne13
     * carries the user's custom speed.
     */
    public Button consigne1, consigne2,consigne3, consigne4, consigne5, consigne6, consigne7, consigne8, consigne9, consigne10, consigne11, consigne12, consigne13, consigne0;
    public Button stop;
    public Button speedPlus, speedMoins, selectMile;
    public TextView manualSpeed, manualPace;
    public EditText textButtonInput;
    /**
     * Kilometres per mile: multiply an mph value by it to get km/h, divide a km/h value by it to
     * get mph.
     */
    float mileToKm = 1.60934f;
    /**
     * Below maxButtonSpeed the +/- buttons move by incrementStep (0.1). At or above it they move
     * by ten times that (1.0), in whichever unit is shown.
     */
    float incrementStep = 0.1f;
    float maxButtonSpeed = 16.0f;
    /**
     * Upper clamp for the +/- buttons, in km/h. Preset and custom buttons bypass it.
     */
    float maxManualSpeed = 22.f;
    /**
     * Default custom speed in km/h, used when "TSTCustomSpeed" has never been saved.
     */
    float customSpeed = 18.0f;

    /**
     * Stopped in onDestroy only when non-null.
     */
    public static Service mService;
    /**
     * Static so listeners and other classes share one speed holder; da.speed is in km/h.
     */
    public static DonneesActivity da;
    /**
     * Mirrors the "isMileUnit" preference; it picks the display unit and the size of the +/-
     * steps.
     */
    public static boolean isMile;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must exist before restaurer, whose listeners and majSpeedTxt read and write da.speed.
        da = new DonneesActivity (this);
        setContentView(R.layout.activity_manual);

        // Signaler au service BTLE que l'on a dans l'activité
        BTLE_ServerService.activityType = 0;

        // Démarrage du service BTLE
        Intent intent = new Intent(this, BTLE_ServerService.class);
        // Passes the service's purchase flag along as an intent extra.
        intent.putExtra("com.ixmetia.treadmill.speedtransmitter.PURCHASED", BTLE_ServerService.applicationAchetee);

        // From Android 8 (API 26) a background start must use startForegroundService, and the
        // service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        // Runs here and again from onStart, so on first launch the layout is built twice.
        restaurer();
        // Keeps the display awake during the workout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Rebuilds the views on each return to the foreground and points
        // BTLE_ServerService.activity back at this instance.
        restaurer();
    }

    public void restaurer()
    {
        // Re-inflating replaces the whole view tree, so every findViewById and listener below must
        // run again. Older references would point at detached views.
        setContentView(R.layout.activity_manual);
        // Must come before the preference lookups below, which use BTLE_ServerService.activity as
        // their Context.
        BTLE_ServerService.activity = this;

        consigne1 = (Button)findViewById (R.id.consigne1);
        textButtonInput = (EditText)findViewById (R.id.customButtonValue);
        textButtonInput.setBackgroundColor (Color.GRAY);
        consigne2 = (Button)findViewById (R.id.consigne2);
        consigne3 = (Button)findViewById (R.id.consigne3);
        consigne4 = (Button)findViewById (R.id.consigne4);
        consigne5 = (Button)findViewById (R.id.consigne5);
        consigne6 = (Button)findViewById (R.id.consigne6);
        consigne7 = (Button)findViewById (R.id.consigne7);
        consigne8 = (Button)findViewById (R.id.consigne8);
        consigne9 = (Button)findViewById (R.id.consigne9);
        consigne10 = (Button)findViewById (R.id.consigne10);
        consigne11 = (Button)findViewById (R.id.consigne11);
        consigne12 = (Button)findViewById (R.id.consigne12);
        consigne0 = (Button)findViewById (R.id.consigne0);
        consigne13 = (Button)findViewById (R.id.consigne13);
        // The km/h values here must stay in step with the labels drawn in changeUnit.
        consigne1.setOnClickListener (new ConsigneOnClickListener (5.f));
        consigne2.setOnClickListener (new ConsigneOnClickListener (6.f));
        consigne3.setOnClickListener (new ConsigneOnClickListener (7.f));
        consigne4.setOnClickListener (new ConsigneOnClickListener (8.f));
        consigne5.setOnClickListener (new ConsigneOnClickListener (9.f));
        consigne6.setOnClickListener (new ConsigneOnClickListener (10.f));
        consigne7.setOnClickListener (new ConsigneOnClickListener (11.f));
        consigne8.setOnClickListener (new ConsigneOnClickListener (12.f));
        consigne9.setOnClickListener (new ConsigneOnClickListener (13.f));
        consigne10.setOnClickListener (new ConsigneOnClickListener (14.f));
        consigne11.setOnClickListener (new ConsigneOnClickListener (15.f));
        consigne12.setOnClickListener (new ConsigneOnClickListener (16.f));
        consigne0.setOnClickListener (new ConsigneOnClickListener (0.f));

        stop = (Button)findViewById (R.id.buttonStopManual);
        // A fresh quit dialog on each rebuild; onBackPressed shows it.
        BTLE_ServerService.confirmation = new DialogSaveQuit();
        stop.setOnClickListener (new StopOnClickListener ());

        //Préférences
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences (BTLE_ServerService.activity);
        isMile = setting.getBoolean ("isMileUnit", false);
        // The saved value is in km/h and is converted for display in mph mode. changeUnit below
        // overwrites this text with a rounded version.
        float lastCustomButton = setting.getFloat("TSTCustomSpeed", customSpeed);
        if (!isMile)
        {
            textButtonInput.setText (Float.toString (lastCustomButton));
        }
        else
        {
            textButtonInput.setText (Float.toString (lastCustomButton / mileToKm));
        }
        // The stored value is already km/h, so no conversion is needed for the listener.
        consigne13.setOnClickListener (new ConsigneOnClickListener (lastCustomButton));

        speedMoins = (Button)findViewById(R.id.buttonMoinsM);
        speedPlus = (Button)findViewById(R.id.buttonPlusM);

        selectMile = (Button)findViewById(R.id.selectKmButton);
        manualSpeed = (TextView)findViewById(R.id.speedManualValue);
        manualPace = (TextView)findViewById(R.id.paceManualValue);
        // Needs selectMile, manualSpeed and manualPace found first, because it writes to all
        // three.
        changeUnit ();

        selectMile.setOnClickListener(new OnClickListener ()
        {
            @Override
            public void onClick(View v) {
                SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences (BTLE_ServerService.activity);
                SharedPreferences.Editor editor = setting.edit();
                // commit is synchronous, so changeUnit reads the new unit from preferences
                // straight after.
                isMile = !isMile;
                editor.putBoolean ("isMileUnit", isMile);
                editor.commit ();
                changeUnit ();
            }
        });

        // The step depends on the current km/h speed, and the result is clamped to 0..22. In km/h
        // mode, 16.0 becomes 15.0 and 15.0 becomes 14.9. In mph mode, 10 km/h becomes 10 -
        // 0.160934 = 9.839.
        speedMoins.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                if (!isMile)
                {
                    float newSpeed;
                    // The threshold is tested against km/h in both modes, so in mph mode the big
                    // step begins at about 9.94 mph.
                    if (da.speed >= maxButtonSpeed)
                    {
                        newSpeed = da.speed - incrementStep * 10;
                    }
                    else
                    {
                        newSpeed = da.speed - incrementStep;
                    }
                    // A step that would go negative lands on exactly 0, which majSpeedTxt shows as
                    // pace 0m00s.
                    if (newSpeed >= 0)
                    {
                        if (newSpeed < maxManualSpeed)
                        {
                            da.speed = newSpeed;
                        }
                        else
                        {
                            da.speed = maxManualSpeed;
                        }
                    }
                    else
                    {
                        da.speed = 0;
                    }
                }
                else
                {
                    float newSpeed;
                    if (da.speed >= maxButtonSpeed)
                    {
                        newSpeed = da.speed - (incrementStep * 10) * mileToKm;
                    }
                    else
                    {
                        newSpeed = da.speed - (incrementStep * mileToKm);
                    }
                    if (newSpeed >= 0)
                    {
                        if (newSpeed < maxManualSpeed)
                        {
                            da.speed = newSpeed;
                        }
                        else
                        {
                            da.speed = maxManualSpeed;
                        }
                    }
                    else
                    {
                        da.speed = 0;
                    }
                }
                // Sends the new speed to the service and refreshes the labels.
                majSpeedTxt ();
            }
        });

        // Mirrors the minus button upward. At 15.95 it goes to 16.05, then the next press adds 1.0
        // to reach 17.05. From 21.5, the result 22.5 is clamped to 22.
        speedPlus.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                if (!isMile)
                {
                    float newSpeed;
                    if (da.speed >= maxButtonSpeed)
                    {
                        newSpeed = da.speed + incrementStep * 10;
                    }
                    else
                    {
                        newSpeed = da.speed + incrementStep;
                    }
                    if (newSpeed >= 0)
                    {
                        if (newSpeed < maxManualSpeed)
                        {
                            da.speed = newSpeed;
                        }
                        else
                        {
                            da.speed = maxManualSpeed;
                        }
                    }
                    else
                    {
                        da.speed = 0;
                    }
                }
                else
                {
                    float newSpeed;
                    if (da.speed >= maxButtonSpeed)
                    {
                        newSpeed = da.speed + (incrementStep * 10) * mileToKm;
                    }
                    else
                    {
                        newSpeed = da.speed + (incrementStep * mileToKm);
                    }
                    if (newSpeed >= 0)
                    {
                        if (newSpeed < maxManualSpeed)
                        {
                            da.speed = newSpeed;
                        }
                        else
                        {
                            da.speed = maxManualSpeed;
                        }
                    }
                    else
                    {
                        da.speed = 0;
                    }
                }
                majSpeedTxt ();
            }
        });

        // Each edit that parses as a float relabels consigne13, rebinds its listener and saves the
        // value in km/h. Text that does not parse, such as "", "." or "-", throws and is ignored,
        // so the previous custom speed stays.
        textButtonInput.addTextChangedListener (new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try
                {
                    float customButton = Float.parseFloat (s.toString ());
                    SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences (BTLE_ServerService.activity);
                    SharedPreferences.Editor editor = setting.edit ();
                    if (!isMile)
                    {
                        setButtonTexte(customButton, consigne13);
                        consigne13.setOnClickListener (new ConsigneOnClickListener (customButton));
                        editor.putFloat ("TSTCustomSpeed", customButton);
                    }
                    else
                    {
                        // Typed values are in mph here, so they are stored as km/h: 11.2 becomes
                        // 11.2 × 1.60934 = 18.0246.
                        setButtonTexte(customButton * mileToKm, consigne13);
                        consigne13.setOnClickListener(new ConsigneOnClickListener(customButton * mileToKm));
                        editor.putFloat ("TSTCustomSpeed", customButton * mileToKm);
                    }
                    editor.commit ();
                }
                catch (Exception e)
                {

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    //Abstraction de fonction permettant d'écrire les vitesses et les paces dans les textView
    public void majSpeedTxt()
    {
        // Pushes the speed to the service before the display is redrawn.
        da.updateService ();
        if (!isMile)
        {
            // Rounds to tenths: 12.345 × 10 = 123.45, which rounds to 123 and shows as "12.3".
            float displaySpeed = Math.round (da.speed * 10);
            int paceMins;
            int paceSecs;
            // Guards the 60 / speed division; a stopped belt shows 0m00s.
            if (da.speed != 0)
            {
                // Pace is minutes per km. At 8 km/h, 60 / 8 = 7.5, giving 7 minutes and 0.5 × 60 =
                // 30 seconds, so "7m30s".
                paceMins = (int) Math.floor (60 / da.speed);
                paceSecs = (int) Math.floor (((60 / da.speed) - paceMins) * 60);
            }
            else
            {
                paceMins = 0;
                paceSecs = 0;
            }
            // Pads single-digit seconds, so 12 km/h shows "5m00s".
            String zeros = "0";
            if (paceSecs >= 10)
                zeros = "";
            manualSpeed.setText (Float.toString (displaySpeed / 10));
            manualPace.setText (Integer.toString (paceMins) + "m" + zeros + Integer.toString (paceSecs) + "s");
        }
        else
        {
            // At 10 km/h the speed is 10 / 1.60934 = 6.21 and shows "6.2". Pace per mile is 96.56
            // / 10 = 9.656, giving "9m39s".
            float displaySpeed = Math.round (da.speed * 10 / mileToKm);
            int paceMins;
            int paceSecs;
            if (da.speed != 0)
            {
                paceMins = (int) Math.floor ((mileToKm) * 60 / da.speed);
                paceSecs = (int) Math.floor ((((mileToKm) * 60 / da.speed) - paceMins) * 60);
            }
            else
            {
                paceMins = 0;
                paceSecs = 0;
            }
            String zeros = "0";
            if (paceSecs >= 10)
                zeros = "";
            manualSpeed.setText (Float.toString (displaySpeed / 10));
            manualPace.setText (Integer.toString (paceMins) + "m" + zeros + Integer.toString (paceSecs) + "s");
        }
    }

    //Abstraction de fonction permettant d'écrire sur les boutons
    public void setButtonTexte(float vitesse, Button button)
    {
        // vitesse is always km/h. The label is the speed, a newline, then the pace in the unit
        // currently selected.
        if (!isMile)
        {
            float buttonSpeed = Math.round (vitesse * 10);
            // At 7 km/h, 60 / 7 = 8.571, so the label reads "7.0\n8m34s".
            float paceFloat = 60f / vitesse;
            int paceMins = (int) Math.floor (paceFloat);
            int paceSecs = (int) Math.floor ((paceFloat - paceMins) * 60);
            String zeros = "0";
            if (paceSecs >= 10)
                zeros = "";
            button.setText (Float.toString (buttonSpeed / 10) + "\n" + Integer.toString (paceMins) + "m" + zeros + Integer.toString (paceSecs) + "s");
        }
        else
        {
            // At 5 km/h this gives 3.107 mph, shown as "3.1". The pace is 96.56 / 5 = 19.31,
            // giving "19m18s".
            float vitesseMile = vitesse / mileToKm;
            float buttonSpeed = Math.round (vitesseMile * 10);
            int paceMins = (int) Math.floor ((mileToKm) * 60 / vitesse);
            int paceSecs = (int) Math.floor ((((mileToKm) * 60 / vitesse) - paceMins) * 60);
            String zeros = "0";
            if (paceSecs >= 10)
                zeros = "";
            button.setText (Float.toString (buttonSpeed / 10) + "\n" + Integer.toString (paceMins) + "m" + zeros + Integer.toString (paceSecs) + "s");
        }
    }

    //Abstraction de fonction permettant de changer les unités
    public void changeUnit ()
    {
        // Relabels the twelve presets; consigne0 keeps its layout text.
        setButtonTexte (5.f, consigne1);
        setButtonTexte (6.f, consigne2);
        setButtonTexte (7.f, consigne3);
        setButtonTexte (8.f, consigne4);
        setButtonTexte (9.f, consigne5);
        setButtonTexte (10.f, consigne6);
        setButtonTexte (11.f, consigne7);
        setButtonTexte (12.f, consigne8);
        setButtonTexte (13.f, consigne9);
        setButtonTexte (14.f, consigne10);
        setButtonTexte (15.f, consigne11);
        setButtonTexte (16.f, consigne12);
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences (BTLE_ServerService.activity);
        // The custom label is rebuilt from the saved km/h value, not from the text box, so
        // switching units converts the real value.
        float customButton = setting.getFloat("TSTCustomSpeed", customSpeed);
        setButtonTexte (customButton, consigne13);
        if (isMile)
        {
            // Rounds to one decimal in the new unit. Once the watcher is attached, this setText
            // triggers it and saves the rounded value back. For example, 18 km/h shows "11.2" and
            // is saved as 18.0246 km/h.
            textButtonInput.setText (Float.toString (Math.round ((customButton * 10) / mileToKm) / 10f));
        }
        else
        {
            textButtonInput.setText (Float.toString (Math.round (customButton * 10) / 10f));
        }
        if (!isMile)
        {
            selectMile.setText("km/h");
        }
        else
        {
            selectMile.setText("mph");
        }
        // Redraws speed and pace in the new unit; this also sends the speed to the service.
        majSpeedTxt ();
    }

    //Dialog au retour et sauvegarde si workout finit
    @Override
    public void onBackPressed ()
    {
        // super is not called, so Back never closes the activity directly; it only shows the quit
        // dialog created in restaurer.
        if (BTLE_ServerService.confirmation != null)
        {
            BTLE_ServerService.confirmation.show(getFragmentManager(), "quitWorkout");
        }
    }

    @Override
    protected void onDestroy() {
        // Any failure to stop the service is logged and teardown carries on.
        if (mService != null)
        {
            try
            {
                mService.stopSelf ();
            }
            catch (Exception e)
            {
                Log.d (TAG, "Unable to stop Service");
            }
        }
        super.onDestroy ();
    }

    @Override
    protected void onPostCreate (Bundle savedInstanceState)
    {
        super.onPostCreate (savedInstanceState);
    }

    /**
     * One instance per button, each holding a fixed target speed in km/h.
     */
    class ConsigneOnClickListener implements OnClickListener {

        public float consigne=0;

        //Constructeur ConsigneOnClickListener, utilisé pour envoyer la donnée de ligne vers le listener
        public ConsigneOnClickListener(float consigneValue) {
            consigne = consigneValue;
        }

        //Fonction du listener, elle change la couleur des textes, change la donnée du service, et incrémente le compteur de changement de pace
        @Override
        public void onClick(View v) {
            Button clickedButton = (Button)v;

            // Resets all fourteen buttons to white before the clicked one turns pink, so only the
            // latest choice stays highlighted. The +/- buttons leave the colours alone.
            consigne1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blanc));
            consigne2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blanc));
            consigne3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blanc));
            consigne4.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blanc));
            consigne5.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blanc));
            consigne6.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blanc));
            consigne7.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blanc));
            consigne8.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blanc));
            consigne9.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blanc));
            consigne10.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blanc));
            consigne11.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blanc));
            consigne12.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blanc));
            consigne13.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blanc));
            consigne0.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blanc));
            clickedButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.rose));
            // Sets the speed directly, with no 0..22 clamp, unlike the +/- buttons.
            da.speed = consigne;

            // While moonrun is set, every preset or custom press adds one to nbJump. The +/-
            // buttons do not count.
            if (BTLE_ServerService.moonrun)
            {
                BTLE_ServerService.nbJump++;
            }
            majSpeedTxt ();
        }
    }
}
