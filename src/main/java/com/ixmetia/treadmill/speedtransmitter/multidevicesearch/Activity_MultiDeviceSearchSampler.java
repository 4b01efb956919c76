/*
 * Lists the ANT+ devices that a MultiDeviceSearch reports for the device types passed in by the
 * caller, and turns a tap on a row into a WorkoutService start carrying that device's ANT number.
 * Found devices are kept in devicesFound in the same order as the adapter's rows, so one list
 * position indexes both. The search lives as long as the activity and is closed in onDestroy.
 */
package com.ixmetia.treadmill.speedtransmitter.multidevicesearch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult;
import com.ixmetia.treadmill.speedtransmitter.R;
import com.ixmetia.treadmill.speedtransmitter.WorkoutService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Searches the ANT+ devices of the types given in the filter and lists them. Choosing one starts
 * WorkoutService with its device number and goes back to the ANT screen.
 */
public class Activity_MultiDeviceSearchSampler extends AppCompatActivity {
    /**
     * Key of the bundle extra that the starting intent must carry; the filter sits inside that
     * bundle under the next key.
     */
    public static final String EXTRA_KEY_MULTIDEVICE_SEARCH_BUNDLE = "bipr.ergometer.feceasy.multidevicesearch.bundle";
    public static final String EXTRA_KEY_MULTIDEVICE_SEARCH_FILTER = "bipr.ergometer.feceasy.multidevicesearch.filter";

    public MultiDeviceSearch mSearch;
    /**
     * Appended only together with the adapter's row and only on the UI thread, so index pos in
     * onItemClick names the same device as the row tapped.
     */
    List<MultiDeviceSearchResult> devicesFound = new ArrayList<>();
    ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_device_search);

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.listDevices);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
                Intent intent = new Intent(getApplicationContext(), WorkoutService.class);
                // AntModeTest shows WorkoutService holding this number as strideID once the
                // service has started.
                intent.putExtra("ANTStrideIDSpeedTransmitter", devicesFound.get(pos).getAntDeviceNumber());
                startService(intent);
                // The activity closes right after the start request, so one tap chooses one
                // device.
                finish();
            }
        });

        // With no bundle here, args is null and the next line throws, so the caller has to supply
        // the bundle holding an EnumSet of device types.
        Bundle args = getIntent().getBundleExtra(EXTRA_KEY_MULTIDEVICE_SEARCH_BUNDLE);
        @SuppressWarnings("unchecked")
        EnumSet<DeviceType> filter = (EnumSet<DeviceType>) args.getSerializable(EXTRA_KEY_MULTIDEVICE_SEARCH_FILTER);

        mSearch = new MultiDeviceSearch(this, filter, new MultiDeviceSearch.SearchCallbacks() {
            @Override
            public void onSearchStarted(MultiDeviceSearch.RssiSupport rssiSupport) {
            }

            @Override
            public void onDeviceFound(final MultiDeviceSearchResult device) {
                // Found devices are posted to the UI thread because the adapter and its list must
                // be changed there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        devicesFound.add(device);
                        mAdapter.add(device.getAntDeviceNumber() + " " + device.getDeviceDisplayName());
                    }
                });
            }

            @Override
            public void onSearchStopped(final RequestAccessResult reason) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Search stopped: " + reason, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        mSearch.close();
        super.onDestroy();
    }
}
