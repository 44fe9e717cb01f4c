/*
 * Connects one saved session to the profile load for its o-side opponent. It keeps the
 * SessionRestoreListener and the session, and when the profile arrives it passes both, with the
 * profile, to addRestoredSession.
 */
package com.torrovel.cc100;

import com.google.firebase.database.DatabaseError;
import com.torrovel.cc100.model.SavedSession;
import com.torrovel.cc100.model.UserProfile;

/**
 * Adds a session whose opponent sits on the o side once that account loads. A load error adds
 * nothing.
 */
class SessionRestoreOSideListener  implements ClubFragment.ProfileCallback{

    final SessionRestoreListener listener;
    final SavedSession session;

    SessionRestoreOSideListener(SessionRestoreListener listener, SavedSession session) {

        this.listener = listener;
        this.session = session;
    }

    @Override
    public void onAccount(UserProfile profile) {
        // The listener's own restoredSessions field is passed in, so every callback of this kind
        // feeds the same shared collection.
        listener.addRestoredSession(listener.restoredSessions, session, profile);
    }

    @Override
    public void onLoadError(DatabaseError error) {
    }
}
