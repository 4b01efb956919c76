// Stand-in for the ANT+ plugin library's results of a command sent to a device.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestStatus { SUCCESS, FAIL_PLUGINS_SERVICE_VERSION, FAIL_OTHER }
