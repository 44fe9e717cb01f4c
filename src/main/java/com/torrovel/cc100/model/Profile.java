/*
 * Holds a display name under property m and a name under n; setD stores the timestamp read back
 * under d, and no getter returns that stored value.
 */
package com.torrovel.cc100.model;

import com.google.firebase.database.ServerValue;

import java.util.Map;

public class Profile {
    private Long timestamp;
    private String displayName;
    private String name;

    // Always written as the server-side timestamp placeholder
    public Map<String, String> getD() {
        return ServerValue.TIMESTAMP;
    }

    public String getM() {
        return displayName;
    }

    public String getN() {
        return name;
    }

    public void setD(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setM(String displayName) {
        this.displayName = displayName;
    }

    public void setN(String name) {
        this.name = name;
    }
}
