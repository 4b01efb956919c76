/*
 * Runs as a started service that links to an ANT+ stride sensor through the ANT+ plugin and relays
 * its speed and cadence as broadcasts. onStartCommand reads the sensor number from the intent,
 * registers ReceptionDonnees for bipr.intent.action.RECEPTION, and requests plugin access through
 * handleReset. On success, mResultReceiver subscribes to speed and cadence events. Each speed
 * event stores km/h and broadcasts RECEPTION, which the service's own receiver forwards to
 * ServiceCustomReceiver through metAJourDonnees. Cadence events only update the static field, so a
 * new cadence travels with the next speed event.
 */
package com.ixmetia.treadmill.speedtransmitter;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import io.fabric.sdk.android.Fabric;

import java.math.BigDecimal;
import java.util.EnumSet;

public class WorkoutService extends Service {

	/**
	 * Any broadcast with this action, whether from this service or another sender, overwrites the
	 * static cadence and speed and triggers a forward. Missing keys are read as 0.
	 */
	public class ReceptionDonnees extends BroadcastReceiver {

		public final static String DONNEE = "bipr.intent.action.RECEPTION";

		@Override
		public void onReceive(Context c, Intent i) {
			Bundle b = i.getExtras();
			if (b != null) {
				cadence = b.getInt("cadence");
				speed = b.getFloat("speed");
				metAJourDonnees();
			}
		}
	}

	// Commodité
	public static WorkoutService antservice;

	// Gestion capteur ANT
	public AntPlusStrideSdmPcc strideSdmPcc = null;

	protected PccReleaseHandle<AntPlusHeartRatePcc> releaseHandle = null;

	/**
	 * Handle returned by requestAccess, and closing it releases the stride sensor connection. It
	 * is replaced on each resetStridePcc and closed in onDestroy.
	 */
	public PccReleaseHandle<AntPlusStrideSdmPcc> strideSdmPccReleaseHandle = null;

	// Variables d'enregistrement
	public static int cadence;
	public static float speed;

	public long instantDernierSpeed;

	/**
	 * Holds -1 until onStartCommand reads the number from the intent, and 0 when the intent has no
	 * such extra.
	 */
	public static int strideID = -1;
	public static int hr;
	public static int puissance;

	// Réception des informations diffusées
	public static ReceptionDonnees receveurDonnees;

	final AntPlusCommonPcc.IRequestFinishedReceiver requestFinishedReceiver = new AntPlusCommonPcc.IRequestFinishedReceiver() {
		@Override
		public void onNewRequestFinished(final RequestStatus requestStatus) {
			switch (requestStatus) {
				case SUCCESS:
					Toast.makeText(BTLE_ServerService.activity, "Request Successfully Sent", Toast.LENGTH_SHORT).show();
					break;
				case FAIL_PLUGINS_SERVICE_VERSION:
					Toast.makeText(BTLE_ServerService.activity, "Plugin Service Upgrade Required?", Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(BTLE_ServerService.activity, "Request Failed to be Sent", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	/**
	 * Switches to the activity's UI thread before showing a toast, and stays silent for every
	 * status except an outdated plugin service.
	 */
	public final AntPlusCommonPcc.IRequestFinishedReceiver requestFinishedReceiverFEC = new AntPlusCommonPcc.IRequestFinishedReceiver() {
		@Override
		public void onNewRequestFinished(final RequestStatus requestStatus) {
			BTLE_ServerService.activity.runOnUiThread(new Runnable() {
													  @Override
													  public void run() {
														  switch (requestStatus) {
															  case FAIL_PLUGINS_SERVICE_VERSION:
																  Toast.makeText(getApplicationContext(), "Plugin Service Upgrade Required?", Toast.LENGTH_SHORT).show();
																  break;
														  }
													  }
												  }
			);
		}
	};

	/**
	 * Returning null means clients cannot bind, so the service is only started and stopped.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected AntPluginPcc.IDeviceStateChangeReceiver base_IDeviceStateChangeReceiver = new AntPluginPcc.IDeviceStateChangeReceiver() {
		@Override
		public void onDeviceStateChange(final DeviceState newDeviceState) {
		}
	};

	/**
	 * On SUCCESS, the plugin object is kept and its events are subscribed. Most failures show a
	 * toast and finish BTLE_ServerService.activity. DEPENDENCY_NOT_INSTALLED and USER_CANCELLED
	 * are ignored, and an unknown code only shows a toast.
	 */
	AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc> mResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc>() {
		@Override
		public void onResultReceived(AntPlusStrideSdmPcc result,
									 RequestAccessResult resultCode, DeviceState initialDeviceState) {
			switch (resultCode) {
				case SUCCESS:
					strideSdmPcc = result;

					subscribeToStrideEvents();
					break;
				case CHANNEL_NOT_AVAILABLE:
					Toast.makeText(BTLE_ServerService.activity, "Channel Not Available", Toast.LENGTH_SHORT).show();
					BTLE_ServerService.activity.finish();
					break;
				case ADAPTER_NOT_DETECTED:
					Toast.makeText(BTLE_ServerService.activity, "ANT Adapter Not Available. Built-in ANT hardware or external adapter required.", Toast.LENGTH_SHORT).show();
					BTLE_ServerService.activity.finish();
					break;
				case BAD_PARAMS:
					Toast.makeText(BTLE_ServerService.activity, "Bad request parameters.", Toast.LENGTH_SHORT).show();
					BTLE_ServerService.activity.finish();
					break;
				case OTHER_FAILURE:
					Toast.makeText(BTLE_ServerService.activity, "RequestAccess failed. See logcat for details.", Toast.LENGTH_SHORT).show();
					BTLE_ServerService.activity.finish();
					break;
				case DEPENDENCY_NOT_INSTALLED:
					break;
				case USER_CANCELLED:
					break;
				case UNRECOGNIZED:
					Toast.makeText(BTLE_ServerService.activity, "Failed: UNRECOGNIZED. PluginLib Upgrade Required?", Toast.LENGTH_SHORT).show();
					BTLE_ServerService.activity.finish();
					break;
				default:
					Toast.makeText(BTLE_ServerService.activity, "Unrecognized result: " + resultCode, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	AntPluginPcc.IDeviceStateChangeReceiver mDeviceStateChangeReceiverPower = new AntPluginPcc.IDeviceStateChangeReceiver() {
		@Override
		public void onDeviceStateChange(final DeviceState newDeviceState) {
		}
	};

	/**
	 * Publishes this instance in antservice and zeroes the shared measurements, with strideID back
	 * at -1, so values from an earlier run are not forwarded.
	 */
	@Override
	public void onCreate() {
		Fabric.with(this, new Crashlytics());
		WorkoutService.antservice = this;

		hr = 0;
		puissance = 0;
		cadence = 0;
		speed = 0;
		strideID = -1;
		hr = 0;

		PreferenceManager.getDefaultSharedPreferences(this);

		hr = 0;

		if (strideSdmPcc != null) {
			strideSdmPcc.releaseAccess();
			strideSdmPcc = null;
		}

	}


	/**
	 * Closes the plugin handles and unregisters the data receiver. Nulling the static field keeps
	 * a later start from unregistering that receiver a second time.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (releaseHandle != null) {
			releaseHandle.close();
		}
		if (strideSdmPccReleaseHandle != null) {
			strideSdmPccReleaseHandle.close();
		}
		if (receveurDonnees != null) unregisterReceiver(receveurDonnees);
		receveurDonnees = null;

		Log.d("Speed Transmitter", "ANT Service stopped");

	}

	/**
	 * Sends an explicit broadcast, addressed to ServiceCustomReceiver, carrying the current speed
	 * in km/h and the cadence.
	 */
	public void metAJourDonnees() {
		Intent intent = new Intent(this, ServiceCustomReceiver.class);
		intent.setAction("com.ixmetia.treadmill.speedtransmitter.ACTION_GARMIN");
		intent.putExtra("com.ixmetia.treadmill.speedtransmitter.SPEED", speed);
		intent.putExtra("com.ixmetia.treadmill.speedtransmitter.CAD",cadence);
		this.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		super.onStartCommand(intent, flags, startid);
		Log.d("Speed Transmitter", "ANT Service started");


		// A null intent, which Android passes when it re-creates a sticky service, skips all setup
		// and returns START_NOT_STICKY, so no sensor link is made in that case.
		if(intent != null) {

			try {
				// A missing extra already gives 0 through the default value, and the catch also
				// falls back to 0 on any exception while reading.
				strideID = intent.getIntExtra("ANTStrideIDSpeedTransmitter", 0);
			}
			catch (Exception e) {
				strideID = 0;
				Log.d(MainMenuActivity.TAG, "No stride ID in intent");
			}

			// Each start with an intent replaces the receiver of the previous start. The last one
			// is unregistered in onDestroy.
			if (receveurDonnees != null) unregisterReceiver(receveurDonnees);
			receveurDonnees = new ReceptionDonnees();
			IntentFilter ifr = new IntentFilter("bipr.intent.action.RECEPTION");
			registerReceiver(receveurDonnees, ifr);

			// ActivityAnt is given this instance before handleReset starts the sensor request.
			ActivityAnt.mANTService = this;

			handleReset();

		}
		else {
			return Service.START_NOT_STICKY;
		}

		// START_STICKY asks Android to re-create the service if its process is killed.
		return Service.START_STICKY;
	}


	/**
	 * Finishing the activity and stopping the service leads to onDestroy, which releases the
	 * sensor and the receiver.
	 */
	public void quitterSansSauver() {
		// Fermer l'activité
		if(BTLE_ServerService.activity != null) {
			BTLE_ServerService.activity.finish();
		}

		// Arrêter le service
		stopSelf();
	}

	/**
	 * Needs strideSdmPcc to be set, so it is called only from a SUCCESS access result.
	 */
	public void subscribeToStrideEvents() {
		strideSdmPcc.subscribeInstantaneousSpeedEvent(new AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver() {
				@Override
				public void onNewInstantaneousSpeed(final long estTimestamp,
													final EnumSet<EventFlag> eventFlags, final BigDecimal instantaneousSpeed) {

						// Conversion m/s -> km/h
						speed = instantaneousSpeed.floatValue()*3.6f;
						// Each speed sample is broadcast at once, for example 2.5 m/s as 9.0 km/h,
						// and the latest cadence goes along with it.
						envoyerIntent();
				}
		});

		strideSdmPcc.subscribeInstantaneousCadenceEvent(new AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver() {

			@Override
			public void onNewInstantaneousCadence(final long estTimestamp,
												  final EnumSet<EventFlag> eventFlags, final BigDecimal instantaneousCadence) {

				// intValue truncates, so 84.9 is stored as 84. No broadcast is sent here.
				cadence = instantaneousCadence.intValue();
			}
		});
	}

	/**
	 * Closes both handles without clearing them or requesting access again.
	 */
	private void resetPcc() {
		if (releaseHandle != null) {
			releaseHandle.close();
		}

		if (strideSdmPccReleaseHandle != null) {
			strideSdmPccReleaseHandle.close();
		}

	}

	protected void resetStridePcc() {

		if (strideSdmPccReleaseHandle != null) {
			strideSdmPccReleaseHandle.close();
		}

		// The previous connection is closed before the plugin is asked for the sensor numbered
		// strideID. The outcome arrives later in mResultReceiver, and state changes go to
		// base_IDeviceStateChangeReceiver, which ignores them.
		strideSdmPccReleaseHandle = AntPlusStrideSdmPcc.requestAccess(BTLE_ServerService.activity,
				strideID, 0, this.mResultReceiver, this.base_IDeviceStateChangeReceiver);
	}

	protected void handleReset() {
		resetStridePcc();
	}


	/**
	 * Implicit broadcast that ReceptionDonnees, registered in onStartCommand, picks up before
	 * calling metAJourDonnees.
	 */
	public void envoyerIntent() {
		Intent intent = new Intent("bipr.intent.action.RECEPTION");
		intent.putExtra("cadence", cadence);
		intent.putExtra("speed", speed);
		sendBroadcast(intent);
	}

	/**
	 * Builds a custom toast with the logo followed by the text in a LinearLayout, shown for the
	 * long duration near the top, 200 pixels down. The text colour comes from the service's own
	 * context, while the views use the context passed in.
	 */
	public void afficheToast(Context context, String text) {
		LinearLayout layout = new LinearLayout(context);

		layout.setBackgroundResource(R.color.blanc);

		TextView tv = new TextView(context);

		tv.setTextColor(ContextCompat.getColor(this, R.color.bleu));
		tv.setTextSize(16);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setPadding(0, 25, 0, 0);
		tv.setText(text);
		tv.setGravity(Gravity.CENTER_VERTICAL);

		ImageView iv = new ImageView(context);
		iv.setImageResource(R.drawable.logo_arcade_running_md);

		layout.addView(iv);
		layout.addView(tv);

		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 200);
		toast.show();
	}

}
