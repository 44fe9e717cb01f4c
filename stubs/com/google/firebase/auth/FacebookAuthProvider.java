// Stand-in for Firebase Authentication's FacebookAuthProvider. Facebook can't be asked who a token
// belongs to here, so each access token stands for one Facebook user, who gives no address.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com", accessToken, null);
    }
}
