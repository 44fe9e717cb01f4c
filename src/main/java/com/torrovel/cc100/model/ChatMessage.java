package com.torrovel.cc100.model;

/**
 * Keeps a no-arg constructor for bean-style mapping. messagecreationtime is a boxed Long, so an
 * absent value stays null instead of becoming 0.
 */
public class ChatMessage {
    private String message;
    private Long messagecreationtime;
    private boolean owner;

    public ChatMessage() {
    }

    public String getMessage() {
        return message;
    }

    public Long getMessagecreationtime() {
        return messagecreationtime;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessagecreationtime(Long messagecreationtime) {
        this.messagecreationtime = messagecreationtime;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

}
