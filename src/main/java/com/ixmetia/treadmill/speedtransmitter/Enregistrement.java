/*
 * Plain holder for one record of five floats, which the full constructor sets together.
 */
package com.ixmetia.treadmill.speedtransmitter;

public class Enregistrement{
    public float x,y,z,v,timestamp;

    public Enregistrement(){

    }

    public Enregistrement(float timestamp,float x,float y,float z,float v) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.v = v;
        this.timestamp = timestamp;
    }

}
