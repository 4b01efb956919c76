// Stand-in for the ANT+ plugin library's search for the devices of some types. There is no ANT
// radio here: a test plays the devices in range (deviceInRange); those of the types searched for
// are reported until the search is closed.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.EnumSet;

public class MultiDeviceSearch extends com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch {
    public enum RssiSupport { UNAVAILABLE, AVAILABLE }

    public interface SearchCallbacks {
        void onSearchStarted(RssiSupport rssiSupport);

        void onDeviceFound(MultiDeviceSearchResult deviceFound);

        void onSearchStopped(RequestAccessResult reason);
    }

    private final EnumSet<DeviceType> deviceTypes;
    private final SearchCallbacks callbacks;
    private boolean closed;

    public MultiDeviceSearch(Context context, EnumSet<DeviceType> deviceTypes, SearchCallbacks callbacks) {
        this.deviceTypes = deviceTypes;
        this.callbacks = callbacks;
    }

    public void close() {
        closed = true;
    }

    /** The radio's side, played by a test: a device answers the search. */
    public void deviceInRange(MultiDeviceSearchResult device) {
        if (!closed && deviceTypes.contains(device.getAntDeviceType())) {
            callbacks.onDeviceFound(device);
        }
    }
}
