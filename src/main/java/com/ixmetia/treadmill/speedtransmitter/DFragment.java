/*
 * Builds the alert shown when a session is over. Both buttons clear
 * BTLE_ServerService.afficherMess8Min, and Purchase also calls MainMenuActivity.purchaseApp().
 */
package com.ixmetia.treadmill.speedtransmitter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class DFragment extends DialogFragment{ //Plus de 8min
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog ad = new AlertDialog.Builder(getActivity())
                .setTitle("Speed Transmitter Alert")
                .setMessage("Your session is over, you need to purchase full version to be able to unlock time limit.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The flag is cleared on both buttons, so the dialog leaves it false
                        // whichever choice is made.
                        BTLE_ServerService.afficherMess8Min=false;
                    }
                })
                .setNegativeButton("Purchase", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        BTLE_ServerService.afficherMess8Min=false;
                        // The flag is cleared before the purchase starts.
                        MainMenuActivity.purchaseApp();
                    }
                })
                .create();

        return ad;
    }
}
