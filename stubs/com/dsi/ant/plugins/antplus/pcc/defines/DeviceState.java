// Stand-in for the ANT+ plugin library's states of a device's channel.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState { DEAD, CLOSED, SEARCHING, TRACKING }
