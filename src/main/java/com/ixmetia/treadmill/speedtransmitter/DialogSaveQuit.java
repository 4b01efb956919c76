/*
 * Confirmation dialog for stopping a workout, built on the framework android.app.DialogFragment.
 * Stop may start an SqLiteExport and then finishes BTLE_ServerService.activity. Back to workout
 * returns to the session unless the limit check applies.
 */
package com.ixmetia.treadmill.speedtransmitter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogSaveQuit extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Are you sure you want to stop workout ?")
                .setPositiveButton("Stop", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Export runs only when it is enabled and activityType is 1. Any exception from
                // creating or starting it is printed, and the activity still finishes.
                if(BTLE_ServerService.enableFileExport && BTLE_ServerService.activityType==1){
                    try{
                        SqLiteExport se=new SqLiteExport(BTLE_ServerService.activity);
                        se.execute();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                BTLE_ServerService.activity.finish();
            }
        })
                .setNegativeButton("Back to workout", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // When tempsActivite is past 480000 and the app is not bought, going back
                        // also finishes the activity, so neither button resumes the workout.
                        if(BTLE_ServerService.tempsActivite>480000 && !BTLE_ServerService.applicationAchetee){
                            BTLE_ServerService.activity.finish();
                        }
                    }
                });
        AlertDialog dialog = builder.create();

        return dialog;
    }
}
