// Stand-in for the ANT+ plugin library's base of the multi-device search: the devices it finds.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

public abstract class MultiDeviceSearch {
    public static class MultiDeviceSearchResult {
        private final int antDeviceNumber;
        private final DeviceType antDeviceType;
        private final String deviceDisplayName;

        public MultiDeviceSearchResult(int antDeviceNumber, DeviceType antDeviceType, String deviceDisplayName) {
            this.antDeviceNumber = antDeviceNumber;
            this.antDeviceType = antDeviceType;
            this.deviceDisplayName = deviceDisplayName;
        }

        public int getAntDeviceNumber() {
            return antDeviceNumber;
        }

        public DeviceType getAntDeviceType() {
            return antDeviceType;
        }

        public String getDeviceDisplayName() {
            return deviceDisplayName;
        }
    }
}
