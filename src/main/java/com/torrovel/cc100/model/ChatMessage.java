package com.torrovel.cc100.model;

/**
 * A chat message as read back from c/<channel>: m the text, t the time and i the sender's device,
 * the names it is written under (see Request). messagecreationtime is a boxed Long, so an absent
 * value stays null instead of becoming 0.
 */
public class ChatMessage {
    private String message;
    private Long messagecreationtime;
    private boolean owner;
    private String sender;

    public ChatMessage() {
    }

    public String getM() {
        return message;
    }

    public Long getT() {
        return messagecreationtime;
    }

    public String getI() {
        return sender;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setM(String message) {
        this.message = message;
    }

    public void setT(Long messagecreationtime) {
        this.messagecreationtime = messagecreationtime;
    }

    public void setI(String sender) {
        this.sender = sender;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

}
