// Stand-in for Firebase Authentication's GoogleAuthProvider. The ID token is a JWT: its middle
// part is the base64url JSON of its claims, "sub" the Google user and "email" the address. The
// signature is not checked here; a token that can't be read names no user and is refused.
package com.google.firebase.auth;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        try {
            // Reads the claims now; Firebase's provider passes the token unread to the server at
            // sign-in.
            byte[] claims = Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject json = new JSONObject(new String(claims, StandardCharsets.UTF_8));
            return new AuthCredential("google.com", json.getString("sub"), json.optString("email", null));
        } catch (RuntimeException | JSONException e) {
            return new AuthCredential("google.com", null, null);
        }
    }
}
