package com.torrovel.cc100.model;

import java.util.Map;

/**
 * The single-letter accessors give the property names i, m and t. setT keeps the caller's map
 * itself, not a copy.
 */
public class Request {
    String fromUserId;
    String message;
    private Map<String, String> payload;

    public String getI() {
        return fromUserId;
    }

    public String getM() {
        return message;
    }

    public Map<String, String> getT() {
        return payload;
    }

    public void setI(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public void setM(String message) {
        this.message = message;
    }

    public void setT(Map<String, String> payload) {
        this.payload = payload;
    }
}
