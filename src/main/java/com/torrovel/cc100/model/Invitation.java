/*
 * Holds an inviter uid under f and writes t as the Firebase server timestamp placeholder; setT
 * keeps the value read back, which only the excluded getInviteSent returns.
 */
package com.torrovel.cc100.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.Map;

public class Invitation {
    private String uid;
    private Long inviteSentAt;

    public String getF() {
        return uid;
    }

    @Exclude
    public Long getInviteSent() {
        return inviteSentAt;
    }

    public Map<String, String> getT() {
        return ServerValue.TIMESTAMP;
    }

    public void setF(String uid) {
        this.uid = uid;
    }

    public void setT(Long inviteSentAt) {
        this.inviteSentAt = inviteSentAt;
    }

}
