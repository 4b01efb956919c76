/*
 * Lists the ConnectIQ devices the SDK knows and keeps each row's status current through device
 * events. It stores the tapped device in static fields shared with ActivityGarmin, then closes.
 * Devices load on resume only when ActivityGarmin's mSdkReady flag is set, or whenever the menu's
 * reload item is chosen. A pick sets mDeviceIdentifier, mDeviceName and seConnecter, then
 * unregisters events for every known device before finishing. Leaving without a pick unregisters
 * only the devices shown in the adapter.
 */
package com.ixmetia.treadmill.speedtransmitter;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmetia.treadmill.speedtransmitter.adapter.IQDeviceAdapter;
import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQDevice;
import com.garmin.android.connectiq.exception.InvalidStateException;
import com.garmin.android.connectiq.exception.ServiceUnavailableException;

import java.util.List;

import static com.ixmetia.treadmill.speedtransmitter.ActivityGarmin.TAG;
import static com.ixmetia.treadmill.speedtransmitter.ActivityGarmin.connectIQ;
import static com.ixmetia.treadmill.speedtransmitter.ActivityGarmin.mDeviceIdentifier;
import static com.ixmetia.treadmill.speedtransmitter.ActivityGarmin.mDeviceName;
import static com.ixmetia.treadmill.speedtransmitter.ActivityGarmin.mSdkReady;
import static com.ixmetia.treadmill.speedtransmitter.ActivityGarmin.seConnecter;

public class MainActivity extends Activity {

    public static final int RESULT_SEARCH_STOPPED = 1;

    /**
     * Registered per device in loadDevices and removed when a device is picked or the screen is
     * left, so rows update only while this screen is open for choosing.
     */
    private ConnectIQ.IQDeviceEventListener mDeviceEventListener = new ConnectIQ.IQDeviceEventListener() {
        @Override
        public void onDeviceStatusChanged(IQDevice device, IQDevice.IQDeviceStatus status) {
            // Forwards every status change from a registered device to the adapter so that
            // device's row can show it.
            mAdapter.updateDeviceStatus(device, status);
        }
    };

    TextView mEmptyView;
    ListView mListView;
    IQDeviceAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_garmin);
        mListView = findViewById(R.id.listGarmin);
        mAdapter = new IQDeviceAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
                IQDevice device = mAdapter.getItem(pos);
                Log.i(TAG,"Clic dans Adapter Garmin");
                // A null item leaves the shared fields untouched and keeps the screen open.
                if( device != null) {
                    mDeviceIdentifier = device.getDeviceIdentifier();
                    mDeviceName = device.getFriendlyName();
                    // Set before finish so that onDestroy sees a pick was made and skips its own
                    // unregistering.
                    seConnecter = true;
                    // Unregister all known devices
                    try
                    {
                        // Covers every device the SDK knows, not only the listed rows. Any SDK
                        // failure is only logged, and the pick still completes.
                        List<IQDevice> myDevices = connectIQ.getKnownDevices();
                        if (myDevices != null)
                        {
                            for(IQDevice dev : myDevices)
                            {
                                connectIQ.unregisterForDeviceEvents(dev);
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        Log.i(TAG,"Error unregistering garmin");
                    }

                    finish();
                }
                else
                {
                    Log.i(TAG,"Garmin device null");
                }
            }

        });

        // Stored in ActivityGarmin's shared static field, so loadDevices, onDestroy and the click
        // handler all use this same SDK object.
        connectIQ = ConnectIQ.getInstance();


        mEmptyView = (TextView) findViewById(android.R.id.empty);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list stays empty until ActivityGarmin marks the SDK ready. The menu reload bypasses
        // this check and relies on loadDevices catching InvalidStateException.
        if( mSdkReady ) {
            loadDevices();
        }
    }

    @Override
    public void onDestroy() {
        // Left without a pick: drop the listeners that loadDevices registered, which hold this
        // screen. A pick has dropped them already, and ActivityGarmin may have registered since.
        if (!seConnecter) {
            try {
                // The adapter holds the list that loadDevices last registered, so these calls
                // match those registrations. mAdapter is set in onCreate.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    connectIQ.unregisterForDeviceEvents(mAdapter.getItem(i));
                }
            } catch (InvalidStateException e) {
                Log.i(TAG,"Error unregistering garmin");
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_garmin, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if( id == R.id.load_devices ) {
            loadDevices();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void loadDevices() {
        Log.i(TAG,"Log devices main");
        try {
            // A null result leaves the adapter's previous rows in place and registers nothing.
            List<IQDevice> devices = connectIQ.getKnownDevices();
            if( devices != null ) {
                mAdapter.setDevices(devices);

                for( IQDevice device : devices ) {
                    // Each call to loadDevices registers the same listener for every device again,
                    // for example on every resume.
                    connectIQ.registerForDeviceEvents(device, mDeviceEventListener);
                }
            }
        } catch (InvalidStateException e) {
            // The SDK is not initialized; nothing is loaded
        } catch (ServiceUnavailableException e) {
            Log.i(TAG,"Garmin service unavailable");
        }

    }
}
