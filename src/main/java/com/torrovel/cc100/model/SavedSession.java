/*
 * Bean for one restorable session, as read from or written to the database. Every field starts
 * null until its setter is called.
 */
package com.torrovel.cc100.model;

/**
 * An unfinished session offered for restore: its id, when this side last moved, the counterparty
 * id and the partner's profile.
 */
public class SavedSession {
    private String sessionid;
    /**
     * Boxed Long, so a session without a recorded time reads as null rather than 0.
     */
    private Long timeinmillisec;
    private String cpid;
    private UserProfile cprofile;

    public String getSessionid() {
        return sessionid;
    }

    public Long getTimeinmillisec() {
        return timeinmillisec;
    }

    public String getCpid() {
        return cpid;
    }

    public UserProfile getCprofile() {
        return cprofile;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public void setTimeinmillisec(Long timeinmillisec) {
        this.timeinmillisec = timeinmillisec;
    }

    public void setCpid(String cpid) {
        this.cpid = cpid;
    }

    public void setCprofile(UserProfile cprofile) {
        this.cprofile = cprofile;
    }
}
