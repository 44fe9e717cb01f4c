/*
 * Handles the one-time read of the whole sessions node that restoreSavedSessions starts. Each
 * child that maps to a BoardRecord is checked against this device and the signed-in user on both
 * sides. A match becomes a SavedSession whose opponent profile is either built locally or loaded
 * through fragment.loadAccount with a side listener. Each child is counted off through either
 * addRestoredSession or onSessionProcessed.
 */
package com.torrovel.cc100;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.torrovel.cc100.model.BoardRecord;
import com.torrovel.cc100.model.SavedSession;
import com.torrovel.cc100.model.UserProfile;
import com.torrovel.cc100.utilities.DeviceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects saved sessions from the "sessions" node where this device and the signed-in user hold
 * one side and s is not 3. It shows them when pendingCount reaches zero, at once when there are no
 * sessions at all.
 */
class SessionRestoreListener implements ValueEventListener {

    final SelectCounterPartyFragment fragment;
    /**
     * Filled by addRestoredSession under a lock on the list and handed as it is to
     * showSavedSessions.
     */
    final  ArrayList<SavedSession> restoredSessions;
    long pendingCount;  // restoring sessions counter.

    SessionRestoreListener( SelectCounterPartyFragment fragment_ )
    { fragment = fragment_; restoredSessions = new ArrayList<>();}

    /**
     * With 3 children the list is shown on the third call, when the count drops from 1 to 0.
     */
    private void onSessionProcessed() {
        pendingCount--;
        if (pendingCount <= 0) {
            fragment.showSavedSessions(restoredSessions);
        }
    }

    private void processSnapshot(DataSnapshot dataSnapshot) {

        // Example: two children, the first matching on the p side with an unset o device and the
        // second not matching. The count goes from 2 to 1 through addRestoredSession and from 1 to
        // 0 through the else branch, which shows the one session.
        pendingCount = dataSnapshot.getChildrenCount();
        if (pendingCount == 0) {
            fragment.showSavedSessions(restoredSessions);  // no sessions at all: none found
        }
        Iterator<DataSnapshot> i = dataSnapshot.getChildren().iterator();
        while (i.hasNext()) {

            DataSnapshot snapshot =  i.next();
            BoardRecord record = snapshot.getValue(BoardRecord.class);
            if (record == null)
                continue;

            // session where this device and user are on the p side.
            if ( record.getS()!=3 &&
                    record.getP().getI()!=null &&
                    record.getP().getI().equals(fragment.getDeviceId()) &&
                    record.getP().getE()!=null &&
                    record.getP().getE().equals( fragment.currentUser.getUid()) ) {

                final SavedSession session = new SavedSession();
                session.setSessionid(snapshot.getKey());
                session.setTimeinmillisec( record.getP().getD() );
                // On both sides, the saved time d and the cpid come from the side that matched,
                // and the other side decides how the profile is found.
                session.setCpid( record.getP().getI() );
                // An unset opponent device gets a local UserProfile(true, context), as
                // playWithAndroid uses, and is counted off at once. Otherwise this child is not
                // counted off here.
                if (  DeviceUtils.isUnset(record.getO().getI()) )
                    addRestoredSession(restoredSessions, session, new UserProfile(true, fragment.getContext()) );
                else {
                    fragment.loadAccount(record.getO().getE(), new SessionRestoreOSideListener(this, session));
                }
            }
            else if ( record.getS()!=3 &&  // session where this device and user are on the o side.
                    record.getO().getI()!=null &&
                    record.getO().getI().equals(fragment.getDeviceId()) &&
                    record.getO().getE()!=null &&
                    record.getO().getE().equals( fragment.currentUser.getUid()) ) {

                final SavedSession session = new SavedSession();
                session.setSessionid(snapshot.getKey());
                session.setTimeinmillisec( record.getO().getD() );
                session.setCpid( record.getO().getI() );
                if (  DeviceUtils.isUnset(record.getP().getI()) )
                    addRestoredSession(restoredSessions, session, new UserProfile(true, fragment.getContext()) );
                else {
                    fragment.loadAccount(record.getP().getE(), new SessionRestorePSideListener(this, session));
                }
            }
            else
                onSessionProcessed();  // decrement sessions restore counter.
        }
    }

    void addRestoredSession(List<SavedSession> list, SavedSession session, UserProfile profile) {

        // A null profile leaves the session's profile as it was; the session is still added and
        // counted.
        if (profile!=null)
            session.setCprofile(profile);
        // The lock keeps adds coming from different callbacks from interleaving on the shared
        // list.
        synchronized (list) {
            list.add(session);
        }
        onSessionProcessed();  // decrement sessions restore counter.
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        Log.d("SelectCPFragment", "Restore Board onCancelled = "+databaseError.getMessage());
        // A cancelled read sends the user to StartActivity instead of showing any dialog.
        fragment.startActivity(new Intent(fragment.activity , StartActivity.class));
    }

    @Override
    public void onDataChange(final DataSnapshot dataSnapshot) {


        // reset pending count.
        pendingCount = 0;

        Log.d("SelectCPFragment", "Restore Board  = "+dataSnapshot.toString());

        if (dataSnapshot != null)
            processSnapshot(dataSnapshot);
    }
}
