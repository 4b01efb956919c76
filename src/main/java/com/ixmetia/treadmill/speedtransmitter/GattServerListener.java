/*
 * Implements the Bluetooth profile service listener: once a profile proxy binds, each device that
 * the proxy reports as connected is logged by name.
 */
package com.ixmetia.treadmill.speedtransmitter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.List;

// Logs the connected devices when a profile proxy connects
public class GattServerListener implements BluetoothProfile.ServiceListener
{

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy)
    {
        Log.d("BTLE","BTLE CONNECT ");
        List<BluetoothDevice> devicesC = proxy.getConnectedDevices();
        for(BluetoothDevice bd : devicesC)
        {
            Log.d("BTLE"," " + bd.getName());
        }
    }

    /**
     * Unbinding needs no cleanup, because nothing from the proxy is kept.
     */
    @Override
    public void onServiceDisconnected(int profile)
    {

    }

}
