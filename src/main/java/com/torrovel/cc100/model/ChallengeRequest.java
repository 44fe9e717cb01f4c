/*
 * Serialized with Gson by toJson and read back in getSessionMessage, which turns the request kind
 * into a localized line.
 */
package com.torrovel.cc100.model;

import android.content.Context;

import com.google.gson.Gson;
import com.torrovel.cc100.R;

/**
 * What a side of a session was handed: u is the user id of the member who asked for the game and
 * r the kind of message: 0 none, 1 a new game, 2 the game is won, 3 the game is lost.
 */
public class ChallengeRequest {
    /**
     * Gson maps field names directly, so u and r are the JSON keys.
     */
    private String u;
    private int r;

    public String getU() {
        return u;
    }

    public int getR() {
        return r;
    }

    public void setU(String u) {
        this.u = u;
    }

    public void setR(int r) {
        this.r = r;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * The text a side is shown for its request JSON; empty for none or for text that is no request.
     */
    public static CharSequence getSessionMessage(Context context, String json) {
        ChallengeRequest request = null;
        try {
            // Gson throws a RuntimeException on malformed JSON; catching it makes bad text read
            // like no request.
            request = json == null || json.isEmpty() ? null : new Gson().fromJson(json, ChallengeRequest.class);
        } catch (RuntimeException e) {
            request = null;
        }
        if (request == null) {
            return "";
        }
        switch (request.getR()) {
            case 1:
                // {"u":"abc","r":1} gives the newgamewith string, a space and abc. A missing u
                // leaves the string followed by a space.
                return context.getString(R.string.newgamewith) + " " + (request.getU() == null ? "" : request.getU());
            case 2:
                return context.getString(R.string.youwon);
            case 3:
                return context.getString(R.string.youlost);
            default:
                return "";
        }
    }
}
