/*
 * Holds six game settings behind one-letter accessors, so the property names are a, c, d, e, i and
 * m rather than the field names; clone gives a copy whose later changes do not reach the original.
 */
package com.torrovel.cc100.model;

public class GameOptions {
    /**
     * Boxed Longs keep an unset value as null instead of 0, while white, a primitive, reads false
     * until set.
     */
    private Long timeoutMillis;
    private boolean white;
    private Long moveTime;
    private String uid;
    private String deviceId;
    private String request;

    /**
     * Built field by field rather than through super.clone(), since the class does not implement
     * Cloneable. Null deviceId, uid, request, moveTime and timeoutMillis stay null, and each
     * non-null String gets a new instance.
     */
    @Override
    public GameOptions clone() {
        GameOptions cln = new GameOptions();
        cln.white = white;
        cln.deviceId = deviceId == null ? null : new String(deviceId);
        cln.uid = uid == null ? null : new String(uid);
        // new Long(...) unboxes the value and boxes it again, giving an equal but separate object.
        cln.moveTime = moveTime == null ? null : new Long(moveTime);
        cln.request = request == null ? null : new String(request);
        cln.timeoutMillis = timeoutMillis == null ? null : new Long(timeoutMillis);

        return cln;
    }

    public Long getA() {
        return timeoutMillis;
    }

    public Long getD() {
        return moveTime;
    }

    public String getE() {
        return uid;
    }

    public String getI() {
        return deviceId;
    }

    public String getM() {
        return request;
    }

    public boolean isC() {
        return white;
    }

    public void setA(Long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setC(boolean white) {
        this.white = white;
    }

    public void setD(Long moveTime) {
        this.moveTime = moveTime;
    }

    public void setE(String uid) {
        this.uid = uid;
    }

    public void setI(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setM(String request) {
        this.request = request;
    }
}
