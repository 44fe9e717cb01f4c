/*
 * Converts a login reply to and from JSON with Gson; the keys are the field names loginame and
 * errormessage, and a key absent from the input leaves its field null.
 */
package com.torrovel.cc100.model;

import com.google.gson.Gson;

public class LoginResponse {
    private String loginame;// successful login
    private String errormessage;// failed login

    public static LoginResponse fromJson(String json) {
        return new Gson().fromJson(json, LoginResponse.class);
    }

    public String getErrormessage() {
        return errormessage;
    }

    public String getLoginame() {
        return loginame;
    }

    public void setErrormessage(String errormessage) {
        this.errormessage = errormessage;
    }

    public void setLoginame(String loginame) {
        this.loginame = loginame;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
