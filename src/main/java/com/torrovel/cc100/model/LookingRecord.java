/*
 * Bean mapped to and from a looking entry in the database. Its getters and setters pass s and t
 * through with no checks, and either one may be null.
 */
package com.torrovel.cc100.model;

import java.util.Map;

/**
 * A looking entry as written: the device s and the time t (a server time stamp placeholder).
 */
public class LookingRecord {
    private String s;
    private Map<String, String> t;

    public String getS() {
        return s;
    }

    public Map<String, String> getT() {
        return t;
    }

    public void setS(String s) {
        this.s = s;
    }

    public void setT(Map<String, String> t) {
        this.t = t;
    }
}
