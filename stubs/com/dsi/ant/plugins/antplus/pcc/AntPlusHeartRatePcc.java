// Stand-in for the ANT+ plugin library's heart rate profile, of which the app names only the type.
package com.dsi.ant.plugins.antplus.pcc;

import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

public class AntPlusHeartRatePcc extends AntPlusCommonPcc {
    private AntPlusHeartRatePcc(int antDeviceNumber) {
        super(antDeviceNumber);
    }
}
