// Stand-in for the Connect IQ SDK's watch. A test plays the watch: it makes one, installs apps on it
// and hands it to ConnectIQ's known devices.
package com.garmin.android.connectiq;

import java.util.ArrayList;
import java.util.List;

public class IQDevice {
    public enum IQDeviceStatus { NOT_PAIRED, NOT_CONNECTED, CONNECTED, UNKNOWN }

    private final long deviceIdentifier;
    private final String friendlyName;
    private IQDeviceStatus status = IQDeviceStatus.UNKNOWN;
    /** The application ids installed on this watch. */
    public final List<String> installedApps = new ArrayList<>();

    public IQDevice(long deviceIdentifier, String friendlyName) {
        this.deviceIdentifier = deviceIdentifier;
        this.friendlyName = friendlyName;
    }

    public long getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public IQDeviceStatus getStatus() {
        return status;
    }

    public void setStatus(IQDeviceStatus status) {
        this.status = status;
    }
}
