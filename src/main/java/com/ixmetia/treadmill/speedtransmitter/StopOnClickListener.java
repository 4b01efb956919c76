/*
 * Shows BTLE_ServerService's confirmation fragment under the tag quitWorkout when the view is
 * clicked, and does nothing while that fragment is null.
 */
package com.ixmetia.treadmill.speedtransmitter;

import android.view.View;

public class StopOnClickListener implements View.OnClickListener {
	
	@Override
	public void onClick(View v) {
		if(BTLE_ServerService.confirmation != null) {
			BTLE_ServerService.confirmation.show(BTLE_ServerService.activity.getFragmentManager(), "quitWorkout");
		}
	}

}
