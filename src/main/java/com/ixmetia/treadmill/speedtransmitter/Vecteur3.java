package com.ixmetia.treadmill.speedtransmitter;

/**
 * One accelerometer sample: the three axes and the sensor timestamp in nanoseconds.
 */
public class Vecteur3 {
    // Second half of the purchase payload, after BTLE_ServerService.s1
    protected static String s2 = "";

    public float x, y, z;
    public long timestamp;

    public Vecteur3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vecteur3(float x, float y, float z, long timestamp) {
        this(x, y, z);
        this.timestamp = timestamp;
    }
}
