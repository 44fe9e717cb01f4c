/*
 * Carries a device id under i, a message under m and a string map under t; deviceId and message
 * have package access, so other classes in this package can read or set them directly.
 */
package com.torrovel.cc100.model;

import java.util.Map;

public class Request {
    String deviceId;
    String message;
    private Map<String, String> time;

    public String getI() {
        return deviceId;
    }

    public String getM() {
        return message;
    }

    public Map<String, String> getT() {
        return time;
    }

    public void setI(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setM(String message) {
        this.message = message;
    }

    public void setT(Map<String, String> time) {
        this.time = time;
    }
}
