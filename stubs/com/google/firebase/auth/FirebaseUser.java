// Stand-in for Firebase Authentication's FirebaseUser: an e-mail account kept in memory.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;
    private final String email;
    boolean emailVerified;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Always null here, as is getPhotoUrl; Firebase gives the provider's name and photo.
     */
    public String getDisplayName() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /** Succeeds; no mail is sent (see FirebaseAuth.markEmailVerified). */
    public Task<Void> sendEmailVerification() {
        return FirebaseAuth.complete(null, null);
    }
}
