// Stand-in for the ANT+ plugin library's access to one device through the ANT+ plugin service,
// which is not here; see PccReleaseHandle for how a test plays the plugin's answers.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public abstract class AntPluginPcc {
    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    private final int antDeviceNumber;
    protected boolean released;

    protected AntPluginPcc(int antDeviceNumber) {
        this.antDeviceNumber = antDeviceNumber;
    }

    public int getAntDeviceNumber() {
        return antDeviceNumber;
    }

    /** Gives the device back: no further event reaches the subscribers. */
    public void releaseAccess() {
        released = true;
    }
}
