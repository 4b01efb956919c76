// Stand-in for the ANT+ plugin library's base of the device profiles that take commands.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;

public abstract class AntPlusCommonPcc extends AntPluginPcc {
    public interface IRequestFinishedReceiver {
        void onNewRequestFinished(RequestStatus requestStatus);
    }

    protected AntPlusCommonPcc(int antDeviceNumber) {
        super(antDeviceNumber);
    }
}
