// Stand-in for Firebase Authentication's AuthCredential: a sign-in provider's answer, naming the
// provider's user and the address the provider gives (null where it gives none).
package com.google.firebase.auth;

/**
 * Firebase's AuthCredential is abstract and exposes getProvider.
 */
public class AuthCredential {
    final String provider;
    final String providerUserId;
    final String email;

    AuthCredential(String provider, String providerUserId, String email) {
        this.provider = provider;
        this.providerUserId = providerUserId;
        this.email = email;
    }
}
