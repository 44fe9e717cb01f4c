/*
 * Plain bean mapped through its one-letter accessors, so the getter names are the stored keys.
 * Every field is an object and stays null when the record lacks it.
 */
package com.torrovel.cc100.model;

/**
 * A device record: under du/<device>/<uid> s is the session id, n the device name, t the time of
 * registration, o set while online and l the last time seen; a looking entry under
 * lookingforcounterparty/mem/<number> reads the same way with s the device id.
 */
public class DeviceRecord {
    private String s;
    private String n;
    /**
     * Long rather than long, so a missing time reads as null instead of 0.
     */
    private Long t;
    private Long o;
    private Long l;

    public String getS() {
        return s;
    }

    public String getN() {
        return n;
    }

    public Long getT() {
        return t;
    }

    public Long getO() {
        return o;
    }

    public Long getL() {
        return l;
    }

    public void setS(String s) {
        this.s = s;
    }

    public void setN(String n) {
        this.n = n;
    }

    public void setT(Long t) {
        this.t = t;
    }

    public void setO(Long o) {
        this.o = o;
    }

    public void setL(Long l) {
        this.l = l;
    }
}
