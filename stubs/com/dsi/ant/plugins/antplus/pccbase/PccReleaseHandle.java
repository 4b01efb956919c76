// Stand-in for the ANT+ plugin library's handle on an access request. The plugin service is not
// here: a test plays its answer (answer); close() gives the device back.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public class PccReleaseHandle<T extends AntPluginPcc> {
    private final T pcc;
    private final AntPluginPcc.IPluginAccessResultReceiver<T> resultReceiver;
    private boolean closed;

    public PccReleaseHandle(T pcc, AntPluginPcc.IPluginAccessResultReceiver<T> resultReceiver) {
        this.pcc = pcc;
        this.resultReceiver = resultReceiver;
    }

    public void close() {
        closed = true;
        pcc.releaseAccess();
    }

    /** The plugin's answer to the request, played by a test; a closed handle gets none. */
    public void answer(RequestAccessResult result, DeviceState state) {
        if (!closed) {
            resultReceiver.onResultReceived(result == RequestAccessResult.SUCCESS ? pcc : null, result, state);
        }
    }
}
