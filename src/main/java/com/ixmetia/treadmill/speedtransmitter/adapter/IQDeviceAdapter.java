/*
 * Backs a two-line list of Connect IQ devices. setDevices replaces the whole list.
 * updateDeviceStatus changes the status of matching items in place. getView writes each device's
 * friendly name and status name into the platform's two text rows.
 */
package com.ixmetia.treadmill.speedtransmitter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garmin.android.connectiq.IQDevice;

import java.util.List;

/**
 * Rows of the known Connect IQ devices: the device's name and its status.
 */
public class IQDeviceAdapter extends ArrayAdapter<IQDevice> {

    public IQDeviceAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
    }

    public void setDevices(List<IQDevice> devices) {
        clear();
        addAll(devices);
    }

    public void updateDeviceStatus(IQDevice device, IQDevice.IQDeviceStatus status) {
        for (int i = 0; i < getCount(); i++) {
            // The loop does not stop at the first hit, so every row whose identifier equals the
            // device's gets the new status, with one refresh per match.
            if (getItem(i).getDeviceIdentifier() == device.getDeviceIdentifier()) {
                getItem(i).setStatus(status);
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or reuses the two-line row and fills text1 from the item's
        // toString; both texts are overwritten just below.
        View row = super.getView(position, convertView, parent);
        IQDevice device = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(device.getFriendlyName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(device.getStatus().name());
        return row;
    }
}
