/*
 * Builds the alert asking the user to wait five minutes or buy the full version. OK only closes
 * the dialog, and Purchase calls MainMenuActivity.purchaseApp().
 */
package com.ixmetia.treadmill.speedtransmitter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class Fragment2 extends DialogFragment{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog ad = new AlertDialog.Builder(getActivity())
                .setTitle("Speed Transmitter Alert")
                .setMessage("You need to wait 5 minutes after your last workout or buy full version.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // Unlike the session-over alert, neither button here changes afficherMess8Min,
                    // so closing this dialog leaves that flag as it was.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setNegativeButton("Purchase", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        MainMenuActivity.purchaseApp();
                    }
                })
                .create();

        return ad;
    }
}
