// Stand-in for the ANT+ plugin library's stride sensor profile. There is no sensor here: a test
// plays it (sensorSpeed, sensorCadence), and its events reach the subscribed receivers.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusStrideSdmPcc extends AntPlusCommonPcc {
    public interface IInstantaneousSpeedReceiver {
        void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence);
    }

    private IInstantaneousSpeedReceiver speedReceiver;
    private IInstantaneousCadenceReceiver cadenceReceiver;

    private AntPlusStrideSdmPcc(int antDeviceNumber) {
        super(antDeviceNumber);
    }

    /** Asks the plugin for the stride sensor antDeviceNumber; the answer reaches resultReceiver. */
    public static PccReleaseHandle<AntPlusStrideSdmPcc> requestAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusStrideSdmPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return new PccReleaseHandle<>(new AntPlusStrideSdmPcc(antDeviceNumber), resultReceiver);
    }

    public void subscribeInstantaneousSpeedEvent(IInstantaneousSpeedReceiver receiver) {
        speedReceiver = receiver;
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        cadenceReceiver = receiver;
    }

    /** The sensor's side, played by a test: a speed in m/s. */
    public void sensorSpeed(BigDecimal metresPerSecond) {
        if (!released && speedReceiver != null) {
            speedReceiver.onNewInstantaneousSpeed(System.currentTimeMillis(), EnumSet.noneOf(EventFlag.class), metresPerSecond);
        }
    }

    /** The sensor's side, played by a test: a cadence in strides a minute. */
    public void sensorCadence(BigDecimal cadence) {
        if (!released && cadenceReceiver != null) {
            cadenceReceiver.onNewInstantaneousCadence(System.currentTimeMillis(), EnumSet.noneOf(EventFlag.class), cadence);
        }
    }
}
