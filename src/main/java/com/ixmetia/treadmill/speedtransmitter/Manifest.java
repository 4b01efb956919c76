/*
 * Holds the app's custom cloud-message permission name as a string constant.
 */
package com.ixmetia.treadmill.speedtransmitter;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = "com.ixmetia.treadmill.speedtransmitter.permission.C2D_MESSAGE";
    }
}
