// Stand-in for the ANT+ plugin library's flags on a data event; the stand-in's events carry none.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum EventFlag { }
