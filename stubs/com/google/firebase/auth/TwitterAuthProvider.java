// Stand-in for Firebase Authentication's TwitterAuthProvider. Twitter can't be asked who a token
// belongs to here, so each OAuth token stands for one Twitter user, who gives no address.
package com.google.firebase.auth;

public class TwitterAuthProvider {
    public static AuthCredential getCredential(String token, String secret) {
        // The secret is ignored here, unlike Firebase.
        return new AuthCredential("twitter.com", token, null);
    }
}
