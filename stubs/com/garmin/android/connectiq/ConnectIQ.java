// Stand-in for the Garmin Connect IQ mobile SDK, which reaches the watch through the Garmin Connect
// app. Neither is here: the SDK starts when Garmin Connect is installed on the phone, and a test
// plays the watches that Garmin Connect knows (knownDevices), their status and their apps' messages.
package com.garmin.android.connectiq;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.garmin.android.connectiq.exception.InvalidStateException;
import com.garmin.android.connectiq.exception.ServiceUnavailableException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectIQ {
    public enum IQConnectType { WIRELESS, TETHERED }

    public enum IQSdkErrorStatus { GCM_NOT_INSTALLED }

    public enum IQOpenApplicationStatus { PROMPT_SHOWN_ON_DEVICE, APP_IS_NOT_INSTALLED, APP_IS_ALREADY_RUNNING }

    public enum IQMessageStatus { SUCCESS }

    public interface ConnectIQListener {
        void onSdkReady();

        void onInitializeError(IQSdkErrorStatus status);

        void onSdkShutDown();
    }

    public interface IQDeviceEventListener {
        void onDeviceStatusChanged(IQDevice device, IQDevice.IQDeviceStatus status);
    }

    public interface IQApplicationInfoListener {
        void onApplicationInfoReceived(IQApp app);

        void onApplicationNotInstalled(String applicationId);
    }

    public interface IQOpenApplicationListener {
        void onOpenApplicationResponse(IQDevice device, IQApp app, IQOpenApplicationStatus status);
    }

    public interface IQApplicationEventListener {
        void onMessageReceived(IQDevice device, IQApp app, List<Object> message, IQMessageStatus status);
    }

    static final String GARMIN_CONNECT = "com.garmin.android.apps.connectmobile";
    private static ConnectIQ instance;

    /** The watches paired with Garmin Connect. */
    public final List<IQDevice> knownDevices = new ArrayList<>();
    private Context context;
    private ConnectIQListener sdkListener;
    private final Map<Long, IQDeviceEventListener> deviceListeners = new HashMap<>();
    private final Map<String, IQApplicationEventListener> appListeners = new HashMap<>();

    /**
     * The context and type are ignored, and every call gets the same instance. In the SDK, a
     * TETHERED instance talks to the simulator over adb.
     */
    public static ConnectIQ getInstance(Context context, IQConnectType type) {
        if (instance == null) {
            instance = new ConnectIQ();
        }
        return instance;
    }

    public static ConnectIQ getInstance() {
        return instance;
    }

    /**
     * autoUI is ignored here, so no dialog offers to install Garmin Connect. The SDK shows one
     * when autoUI is true.
     */
    public void initialize(Context context, boolean autoUI, ConnectIQListener listener) {
        sdkListener = listener;
        try {
            context.getPackageManager().getApplicationInfo(GARMIN_CONNECT, 0);
            this.context = context;
            listener.onSdkReady();
        } catch (PackageManager.NameNotFoundException e) {
            listener.onInitializeError(IQSdkErrorStatus.GCM_NOT_INSTALLED);
        }
    }

    private void checkInitialized() throws InvalidStateException {
        if (context == null) {
            throw new InvalidStateException("SDK not initialized");
        }
    }

    private void checkService() throws InvalidStateException, ServiceUnavailableException {
        checkInitialized();
        try {
            context.getPackageManager().getApplicationInfo(GARMIN_CONNECT, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new ServiceUnavailableException("Garmin Connect is not installed");
        }
    }

    public List<IQDevice> getKnownDevices() throws InvalidStateException, ServiceUnavailableException {
        checkService();
        return new ArrayList<>(knownDevices);
    }

    public void registerForDeviceEvents(IQDevice device, IQDeviceEventListener listener) throws InvalidStateException {
        checkInitialized();
        deviceListeners.put(device.getDeviceIdentifier(), listener);
    }

    public void unregisterForDeviceEvents(IQDevice device) throws InvalidStateException {
        checkInitialized();
        deviceListeners.remove(device.getDeviceIdentifier());
    }

    public void getApplicationInfo(String applicationId, IQDevice device, IQApplicationInfoListener listener)
            throws InvalidStateException, ServiceUnavailableException {
        checkService();
        if (device.installedApps.contains(applicationId)) {
            listener.onApplicationInfoReceived(new IQApp(applicationId));
        } else {
            listener.onApplicationNotInstalled(applicationId);
        }
    }

    public void openApplication(IQDevice device, IQApp app, IQOpenApplicationListener listener)
            throws InvalidStateException, ServiceUnavailableException {
        checkService();
        // An installed app always gets PROMPT_SHOWN_ON_DEVICE and never APP_IS_ALREADY_RUNNING. In
        // the SDK, the watch's answer decides the status.
        listener.onOpenApplicationResponse(device, app, device.installedApps.contains(app.getApplicationId())
                ? IQOpenApplicationStatus.PROMPT_SHOWN_ON_DEVICE : IQOpenApplicationStatus.APP_IS_NOT_INSTALLED);
    }

    /** Opens the application's page in Garmin Connect's store. */
    public void openStore(String applicationId) throws InvalidStateException, ServiceUnavailableException {
        checkService();
        context.startActivity(new Intent(Intent.ACTION_VIEW).setPackage(GARMIN_CONNECT)
                .putExtra("applicationId", applicationId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void registerForAppEvents(IQDevice device, IQApp app, IQApplicationEventListener listener)
            throws InvalidStateException, ServiceUnavailableException {
        checkService();
        appListeners.put(device.getDeviceIdentifier() + "/" + app.getApplicationId(), listener);
    }

    public void unregisterAllForEvents() throws InvalidStateException {
        checkInitialized();
        deviceListeners.clear();
        appListeners.clear();
    }

    /**
     * The context argument is ignored here.
     */
    public void shutdown(Context context) throws InvalidStateException {
        unregisterAllForEvents();
        this.context = null;
        sdkListener.onSdkShutDown();
    }

    /** The watch's side, played by a test: its status has changed. */
    public void deviceStatusChanged(IQDevice device, IQDevice.IQDeviceStatus status) {
        IQDeviceEventListener listener = deviceListeners.get(device.getDeviceIdentifier());
        if (listener != null) {
            listener.onDeviceStatusChanged(device, status);
        }
    }

    /** The watch's side, played by a test: an application on it sends a message. */
    public void messageFromApp(IQDevice device, String applicationId, List<Object> message) {
        IQApplicationEventListener listener = appListeners.get(device.getDeviceIdentifier() + "/" + applicationId);
        if (listener != null) {
            listener.onMessageReceived(device, new IQApp(applicationId), message, IQMessageStatus.SUCCESS);
        }
    }
}
