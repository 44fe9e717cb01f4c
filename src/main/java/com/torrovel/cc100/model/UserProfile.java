/*
 * Bean for one member's account, moved between screens and the database. Gson maps it by field
 * name in both directions, so the short field names are the JSON keys, and renaming a field
 * changes both the stored form and the passed form. The computer side is built by the two-argument
 * constructor instead of from stored data.
 */
package com.torrovel.cc100.model;

import android.content.Context;

import com.google.gson.Gson;
import com.torrovel.cc100.R;
import com.torrovel.cc100.utilities.DeviceUtils;

/**
 * A member's account under accounts/<uid>: user id, terms accepted, uid (fbid), e-mail, photo,
 * rating r, wins tw, losses tl, prefers white w, rename allowed rm and the registration date.
 */
public class UserProfile {
    private String userid;
    private boolean tc;
    private String fbid;
    private String e;
    private String photourl;
    private int r;
    private int tw;
    private int tl;
    private boolean w;
    private int rm;
    /**
     * Boxed, so an account without a registration date reads as null. The int counters default to
     * 0 instead.
     */
    private Long registrationDate;

    public UserProfile() {
    }

    /**
     * The computer side, "Android": its uid is the computer's key.
     */
    public UserProfile(boolean computer, Context context) {
        // With computer false nothing is set, giving the same empty profile as the no-argument
        // constructor.
        if (computer) {
            this.fbid = DeviceUtils.COMPUTER;
            this.userid = context.getString(R.string.androidplayer);
        }
    }

    public static UserProfile fromJson(String json) {
        // Gson fills fields by name: keys absent from the JSON leave the Java defaults, and
        // unknown keys are ignored.
        return new Gson().fromJson(json, UserProfile.class);
    }

    public String toJson() {
        // Gson leaves out null fields by default, so an unset userid or registration date is
        // absent from the text rather than written as null.
        return new Gson().toJson(this);
    }

    public String getUserid() {
        return userid;
    }

    public boolean isTc() {
        return tc;
    }

    public String getFbid() {
        return fbid;
    }

    public String getE() {
        return e;
    }

    public String getPhotourl() {
        return photourl;
    }

    public int getR() {
        return r;
    }

    public int getTw() {
        return tw;
    }

    public int getTl() {
        return tl;
    }

    public boolean isW() {
        return w;
    }

    public int getRm() {
        return rm;
    }

    public Long getRegistrationDate() {
        return registrationDate;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setTc(boolean tc) {
        this.tc = tc;
    }

    public void setFbid(String fbid) {
        this.fbid = fbid;
    }

    public void setE(String e) {
        this.e = e;
    }

    public void setPhotourl(String photourl) {
        this.photourl = photourl;
    }

    public void setR(int r) {
        this.r = r;
    }

    public void setTw(int tw) {
        this.tw = tw;
    }

    public void setTl(int tl) {
        this.tl = tl;
    }

    public void setW(boolean w) {
        this.w = w;
    }

    public void setRm(int rm) {
        this.rm = rm;
    }

    public void setRegistrationDate(Long registrationDate) {
        this.registrationDate = registrationDate;
    }
}
