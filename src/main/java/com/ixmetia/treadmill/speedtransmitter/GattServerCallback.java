package com.ixmetia.treadmill.speedtransmitter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.UUID;

import static com.ixmetia.treadmill.speedtransmitter.BTLE_ServerService.TAG;
import static com.ixmetia.treadmill.speedtransmitter.BTLE_ServerService.activityType;
import static com.ixmetia.treadmill.speedtransmitter.BTLE_ServerService.advertiseData;
import static com.ixmetia.treadmill.speedtransmitter.BTLE_ServerService.bluetoothLeAdvertiser;
import static com.ixmetia.treadmill.speedtransmitter.BTLE_ServerService.btGattServer;
import static com.ixmetia.treadmill.speedtransmitter.BTLE_ServerService.callback;
import static com.ixmetia.treadmill.speedtransmitter.BTLE_ServerService.devicesConnected;
import static com.ixmetia.treadmill.speedtransmitter.BTLE_ServerService.devicesConnectedHR;
import static com.ixmetia.treadmill.speedtransmitter.BTLE_ServerService.devicesConnectedMR;
import static com.ixmetia.treadmill.speedtransmitter.BTLE_ServerService.hr;
import static com.ixmetia.treadmill.speedtransmitter.BTLE_ServerService.isSendingNotification;
import static com.ixmetia.treadmill.speedtransmitter.BTLE_ServerService.listeAEnvoyer;
import static com.ixmetia.treadmill.speedtransmitter.BTLE_ServerService.listeAEnvoyerTypes;
import static com.ixmetia.treadmill.speedtransmitter.BTLE_ServerService.moonrun;
import static com.ixmetia.treadmill.speedtransmitter.BTLE_ServerService.scanResponseData;
import static com.ixmetia.treadmill.speedtransmitter.BTLE_ServerService.settings;
import static com.ixmetia.treadmill.speedtransmitter.BTLE_ServerService.speed;

/**
 * Callbacks for the GATT server. All state lives in static fields of BTLE_ServerService and is
 * shared with the code that queues notifications, so these methods change lists that other code
 * also reads. Services handled: running speed and cadence (0x1814), heart rate (0x180d), and a
 * custom service with characteristic 000000f2.
 */
public class GattServerCallback extends BluetoothGattServerCallback
{
    public GattServerCallback()
    {
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState)
    {
        super.onConnectionStateChange(device, status, newState);
        boolean trouve = false;
        Log.d(TAG, "Status : " + Integer.toString(status));
        Log.d(TAG, "New State : " + Integer.toString(newState));

        // Teste si le status correspond bien a " Device connecte "
        if (newState == BluetoothProfile.STATE_CONNECTED)
        {
            // A connection alone puts the device in no list. It joins one only when it writes a
            // notification descriptor.
            Log.d(TAG, "Device connected !");
        }

        // Teste si le status correspond bien a " Device deconnecte "
        if (newState == BluetoothProfile.STATE_DISCONNECTED)
        {
            // Parcours la liste des devices connectes
            for (int i = 0; i < devicesConnected.size(); i++) {
                // Le device qui sera deconnecte est trouve dans la liste des devices actuellement connectes
                if (devicesConnected.get(i).equals(device)) {
                    trouve = true;
                }
            }

            // Le device est trouve dans la liste, le tuer baby
            if (trouve) {
                // remove uses BluetoothDevice.equals, which compares addresses, and removes at
                // most one entry. The descriptor handler keeps each list free of duplicate
                // addresses, so one removal is enough.
                devicesConnected.remove(device);
                Log.d(TAG, "Device disconnected !");
            }

            // We should disconnect a Heart Rate types of service, check if it is in the list
            if(activityType == 3) {

                // The heart rate list is cleaned up only in activity type 3, the only mode in
                // which onServiceAdded adds the heart rate service.
                trouve = false;
                // Parcours la liste des devices connectes
                for (int i = 0; i < devicesConnectedHR.size(); i++) {
                    // Le device qui sera deconnecte est trouve dans la liste des devices actuellement connectes
                    if (devicesConnectedHR.get(i).equals(device)) {
                        trouve = true;
                    }
                }

                // Le device est trouve dans la liste, le tuer baby
                if (trouve) {
                    devicesConnectedHR.remove(device);
                }

            }

            // The custom list exists only in moonrun mode
            if (moonrun) {
                devicesConnectedMR.remove(device);
            }

        }

        Log.d(TAG, "2");
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic)
    {
        super.onCharacteristicReadRequest(device, requestId, offset, characteristic);

        // Read RSC measurement characteristic
        if(characteristic.getUuid().toString().toLowerCase().equals(("00002a53-0000-1000-8000-00805f9b34fb"))){
            BluetoothGattCharacteristic c = btGattServer.getService(UUID.fromString("00001814-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("00002a53-0000-1000-8000-00805f9b34fb"));
            // Speed is in km/h. Dividing by 3.6 gives m/s, and multiplying by 256 gives the RSC
            // unit of 1/256 m/s, truncated. Example: 10 km/h is 2.78 m/s, which gives 711. Byte 0
            // is the flags byte and is left unchanged. The speed goes little-endian into bytes 1
            // and 2.
            c.setValue((int)(speed/3.6f*256),BluetoothGattCharacteristic.FORMAT_UINT16,1);
            btGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, c.getValue());
            Log.d(TAG, "1");
        }

        // Read heart rate measurement
        if(characteristic.getUuid().toString().toLowerCase().equals(("00002a37-0000-1000-8000-00805f9b34fb"))){
            BluetoothGattCharacteristic c = btGattServer.getService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"));
            // Heart rate is written into byte 1 as the 8-bit value that flags byte 0 declares.
            // Byte 0 is left unchanged.
            c.setValue(hr,BluetoothGattCharacteristic.FORMAT_UINT8,1);
            btGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, c.getValue());
            Log.d(TAG, "1");
        }

        // Read RSC feature
        if(characteristic.getUuid().toString().toLowerCase().equals(("00002a54-0000-1000-8000-00805f9b34fb"))) {
            // An RSC feature value of 0x0000 declares none of the optional features.
            btGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,new byte[]{0x00,0x00});
        }

        // Read body sensor location
        if(characteristic.getUuid().toString().toLowerCase().equals(("00002a38-0000-1000-8000-00805f9b34fb"))) {
            // This is the same single-byte value that addHRService sets for body sensor location.
            // Keep the two in step.
            byte[] b = {(byte)2};
            btGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,b);
            Log.d(TAG, "1");
        }
        // Read manufacturer name
        if(characteristic.getUuid().toString().toLowerCase().equals(("00002a29-0000-1000-8000-00805f9b34fb"))) {
            try {
                // getBytes fails only on an unknown charset name. Even then the reply reports
                // success, with a null value.
                btGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,"BIPR".getBytes("UTF8"));
            }catch(Exception e){
                btGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,null);
            }
        }

        // Read software revision
        if(characteristic.getUuid().toString().toLowerCase().equals(("00002a28-0000-1000-8000-00805f9b34fb"))) {
            try {
                btGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,"18".getBytes("UTF8"));
            }catch (Exception e){
                btGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,null);
            }
        }

        // Read model number
        if(characteristic.getUuid().toString().toLowerCase().equals(("00002a24-0000-1000-8000-00805f9b34fb"))) {
            try {
                btGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, "TST".getBytes("UTF8"));
            }catch (Exception e){
                btGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,null);
            }
        }

        // Read firmware revision
        if(characteristic.getUuid().toString().toLowerCase().equals(("00002a26-0000-1000-8000-00805f9b34fb"))) {
            try {
                btGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, "3.0".getBytes("UTF8"));
            }catch (Exception e){
                btGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,null);
            }
        }
    }

    @Override
    public void onNotificationSent(BluetoothDevice device, int status)
    {
        super.onNotificationSent(device, status);
        // This is cleared first. The previous notification has finished whatever its status, and
        // the next queued one may only go out once the flag is down.
        isSendingNotification = false;

        if (status != BluetoothGatt.GATT_SUCCESS)
        {
            Log.d(TAG, "Error while sending notification");
        }
        // If more notification are in queue
        if(listeAEnvoyer.size()>0)
        {
            // get next device to send notification to
            BluetoothDevice deviceC = listeAEnvoyer.get(0);
            // listeAEnvoyer and listeAEnvoyerTypes are parallel lists, where index i of one
            // matches index i of the other. Every add and remove has to touch both at the same
            // position.
            int type = listeAEnvoyerTypes.get(0);
            BluetoothGattCharacteristic c = btGattServer.getService(UUID.fromString("00001814-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("00002a53-0000-1000-8000-00805f9b34fb"));

            // Then remove it from the pending notification queue
            listeAEnvoyer.remove(0);
            listeAEnvoyerTypes.remove(0);

            // The backlog is checked after the head is taken, and the taken entry is still sent.
            // Example: with 22 queued, one is taken, and the 21 left exceed 20. Those 21 are
            // dropped and only the taken one goes out.
            if(listeAEnvoyer.size() > 20)
            {
                Log.d(TAG, "Notification waiting queue > limit => queue reseted ");
                listeAEnvoyer.clear();
                listeAEnvoyerTypes.clear();
            }

            if(!isSendingNotification) // Only send if no notification is in progress
            {
                isSendingNotification = true;
                // Type codes: 1 sends the RSC measurement, 2 sends the heart rate measurement
                // (only in activity type 3), and 3 sends the custom 000000f2 characteristic. Each
                // call sends the value already stored on the characteristic. Nothing is set here.
                if (type == 1) { btGattServer.notifyCharacteristicChanged(deviceC, c, false); }
                if(type == 2 && activityType == 3)
                {
                    BluetoothGattCharacteristic hrCharacteristic = btGattServer.getService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"));
                    btGattServer.notifyCharacteristicChanged(deviceC, hrCharacteristic, false);
                }
                if(type == 3)
                {
                    BluetoothGattCharacteristic mr = btGattServer.getService(UUID.fromString("6e4000f1-b5a3-f393-e0a9-e50e24dcca9e")).getCharacteristic(UUID.fromString("000000f2-0000-1000-8000-00805f9b34fb"));
                    btGattServer.notifyCharacteristicChanged(deviceC, mr, false);
                }
            }

        }


    }

    /**
     * Handles notification descriptor writes. Only bit 0 of the first byte is read: 1 subscribes
     * the device to the list for that characteristic, and 0 unsubscribes it. An empty write
     * changes no list. The written value is still stored and echoed for any characteristic.
     */
    @Override
    public void onDescriptorWriteRequest(BluetoothDevice deviceConnected, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value)
    {
        super.onDescriptorWriteRequest(deviceConnected ,requestId, descriptor, preparedWrite, responseNeeded, offset, value);
        Log.d(TAG, "Descriptor write request");

        boolean trouve = false;

        // Si c'est la bonne caracteristique
        if(descriptor.getCharacteristic().getUuid().toString().toLowerCase().equals("00002a53-0000-1000-8000-00805f9b34fb") && (value.length >= 1))
        {
            // Si le premier bit est a 1 : Demande de recevoir des notifications
            if( (value[0] & 0x01) == 0x01)
            {
                // Sauvegardes du device
                BTLE_ServerService.deviceConnected = deviceConnected;
                // Savoir si le device est deja dans la liste (pas normal mais bon securite)
                for(int i=0; i < devicesConnected.size();i++)
                {
                    // Duplicates are matched by address, compared case-insensitively. Removals
                    // below go through equals.
                    if(devicesConnected.get(i).getAddress().toLowerCase().equals(deviceConnected.getAddress().toLowerCase()))
                    {   trouve = true; }
                }

                // Si pas dans la liste, on l'ajoute
                if(!trouve){ devicesConnected.add(deviceConnected); Log.d(TAG, "Registered to notifications");}
                else {Log.d(TAG, "Already registered to notifications");}
            }

            // Si le premier bit est a 0 : : la montre ne veut plus recevoir de notifs
            else { devicesConnected.remove(deviceConnected); }
        }

        // trouve is reset before each block because each block searches a different list.
        trouve = false;
        // Heart rate
        if(descriptor.getCharacteristic().getUuid().toString().toLowerCase().equals("00002a37-0000-1000-8000-00805f9b34fb") && (value.length >= 1))
        {
            // Si le premier bit est a 1 : Demande de recevoir des notifications
            if( (value[0] & 0x01) == 0x01)
            {
                // Savoir si le device est deja dans la liste (pas normal mais bon securite)
                for(int i=0; i < devicesConnectedHR.size();i++)
                {
                    if(devicesConnectedHR.get(i).getAddress().toLowerCase().equals(deviceConnected.getAddress().toLowerCase()))
                    {   trouve = true; }
                }

                // Si pas dans la liste, on l'ajoute
                if(!trouve){ devicesConnectedHR.add(deviceConnected); Log.d(TAG, "Registered to notifications");}
                else {Log.d(TAG, "Already registered to notifications");}
            }

            // Si le premier bit est a 0 : : la montre ne veut plus recevoir de notifs
            else { devicesConnectedHR.remove(deviceConnected); }
        }

        trouve = false;
        // MR notification
        if(descriptor.getCharacteristic().getUuid().toString().toLowerCase().equals("000000f2-0000-1000-8000-00805f9b34fb") && (value.length >= 1))
        {

            // Si le premier bit est a 1 : Demande de recevoir des notifications
            if( (value[0] & 0x01) == 0x01)
            {
                // Savoir si le device est deja dans la liste (pas normal mais bon securite)
                for(int i=0; i < devicesConnectedMR.size();i++)
                {
                    if(devicesConnectedMR.get(i).getAddress().toLowerCase().equals(deviceConnected.getAddress().toLowerCase()))
                    {   trouve = true; }
                }

                // Si pas dans la liste, on l'ajoute
                if(!trouve){ devicesConnectedMR.add(deviceConnected); Log.d(TAG, "Registered to notifications");}
                else {Log.d(TAG, "Already registered to notifications");}
            }

            // Si le premier bit est a 0 : : la montre ne veut plus recevoir de notifs
            else { devicesConnectedMR.remove(deviceConnected); }
        }

        // Stored so that a later descriptor read returns what the client last wrote.
        descriptor.setValue(value);
        if( responseNeeded) { btGattServer.sendResponse(deviceConnected, requestId, BluetoothGatt.GATT_SUCCESS, offset, value); }
        else { Log.d(TAG, "Pas besoin de reponse descriptor"); }
        Log.d(TAG, "3");
    }



    /**
     * Uses the settings and advertising data held in BTLE_ServerService. Called once the last
     * service for the activity type has been added.
     */
    private void startAdvertising()
    {
        bluetoothLeAdvertiser.startAdvertising(settings, advertiseData, scanResponseData, callback);
    }

    private void addHRService()
    {
        BluetoothGattService HRService = new BluetoothGattService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"),BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic HRMeasurementCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"),BluetoothGattCharacteristic.PROPERTY_NOTIFY,BluetoothGattCharacteristic.PERMISSION_READ);
        // Flags byte 0 marks the heart rate as an 8-bit value in byte 1. The cast keeps only the
        // low 8 bits, so 150 is sent as 0x96 and 300 would arrive as 44.
        HRMeasurementCharacteristic.setValue(new byte[]{00,(byte)ActivityGarmin.hr});
        BluetoothGattDescriptor HeartRateNotificationDescriptor = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE); // 17
        // The descriptor starts with notifications marked on.
        HeartRateNotificationDescriptor.setValue(new byte[]{0x01, 0x00});
        HRMeasurementCharacteristic.addDescriptor(HeartRateNotificationDescriptor);

        // Body sensor location
        BluetoothGattCharacteristic HRSensorCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb"),BluetoothGattCharacteristic.PROPERTY_READ,BluetoothGattCharacteristic.PERMISSION_READ);
        HRSensorCharacteristic.setValue(new byte[]{(byte)2});
        HRService.addCharacteristic(HRMeasurementCharacteristic);
        HRService.addCharacteristic(HRSensorCharacteristic);
        // Without a server the service is never added. onServiceAdded then never reports heart
        // rate, and advertising does not start in activity type 3.
        if(btGattServer != null) btGattServer.addService(HRService);
    }

    @Override
    public void onServiceAdded(int status, BluetoothGattService service)
    {
        // Services are added one after another. In activity type 3, the heart rate service is
        // added only after the RSC service is reported, and advertising waits for the heart rate
        // service. In other types, advertising starts with the RSC service. The status is not
        // checked.
        super.onServiceAdded(status, service);
        Log.d(TAG, "4 Service added " + service.getUuid().toString() );

        // Start advertising once the last service for the activity type is added
        if((activityType == 3) && service.getUuid().equals(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")))startAdvertising();
        else if((activityType != 3) && service.getUuid().equals(UUID.fromString("00001814-0000-1000-8000-00805f9b34fb"))) startAdvertising();

        if((activityType == 3) && service.getUuid().equals(UUID.fromString("00001814-0000-1000-8000-00805f9b34fb")))
        {addHRService();}


    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice deviceConnected, int requestId,
                                             BluetoothGattCharacteristic characteristic,
                                             boolean preparedWrite, boolean responseNeeded,
                                             int offset, byte[] value)
    {
        super.onCharacteristicWriteRequest(deviceConnected, requestId, characteristic, preparedWrite,
                responseNeeded, offset, value);
        Log.d(TAG, "5");
    }

    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor)
    {
        super.onDescriptorReadRequest(device, requestId, offset, descriptor);
        if(offset != 0)
        {
            // Descriptor values are returned in one piece, so only offset 0 is accepted.
            btGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
        }
        else {
            btGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, descriptor.getValue());
            Log.d(TAG, "6");
        }
    }

    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute)
    {
        super.onExecuteWrite(device, requestId, execute);
        Log.d(TAG, "7");
    }
}
