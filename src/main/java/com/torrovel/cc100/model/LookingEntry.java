/*
 * Pairs the looking-list number and the device id, fixed at creation, with the profile and the
 * device name. Those two are filled later through setters and stay null until then.
 */
package com.torrovel.cc100.model;

/**
 * A member shown in the lobby: the looking list number, the member's device, profile and device
 * name.
 */
public class LookingEntry {
    private Long seqnumber;
    private String deviceid;
    private UserProfile uprofile;
    private String devicename;

    /**
     * The number and the device id have no setters, so they cannot change after construction.
     */
    public LookingEntry(Long seqnumber, String deviceid) {
        this.seqnumber = seqnumber;
        this.deviceid = deviceid;
    }

    public Long getSeqnumber() {
        return seqnumber;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public UserProfile getUprofile() {
        return uprofile;
    }

    public String getDevicename() {
        return devicename;
    }

    public void setUprofile(UserProfile uprofile) {
        this.uprofile = uprofile;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }
}
