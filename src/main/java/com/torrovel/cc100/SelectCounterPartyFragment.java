/*
 * Drives the lobby screen where a signed-in player picks an opponent. onActivityCreated wires the
 * views, the LookingUserAdapter and a banner ad. onResume and onPause pair startLobbyListening
 * with stopLobbyListening, so the looking, online, counterparty and session listeners exist only
 * while the screen is visible. Session snapshots, from both the one-off check in onReady and the
 * continuous listener, go through handleSessionSnapshot, which opens BoardActivity at most once
 * per activity creation and closes the host. Saved sessions are fetched by restoreSavedSessions,
 * collected by SessionRestoreListener and offered back through showSavedSessions. playWithAndroid
 * instead creates a board against DeviceUtils.COMPUTER.
 */
package com.torrovel.cc100;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torrovel.cc100.model.ChallengeRequest;
import com.torrovel.cc100.model.DeviceRecord;
import com.torrovel.cc100.model.SavedSession;
import com.torrovel.cc100.model.ServerTimeRecord;
import com.torrovel.cc100.model.UserProfile;
import com.torrovel.cc100.state.AppState;
import com.torrovel.cc100.utilities.DeviceUtils;
import com.torrovel.cc100.matching.LookingUserAdapter;
import com.torrovel.cc100.matching.SavedSessionAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lets the user pick a waiting club member, notify the club, play against Android or restore a
 * saved session. Listening starts in onResume through startLobbyListening and stops in onPause
 * through stopLobbyListening.
 */
public class SelectCounterPartyFragment extends ClubFragment {

    /**
     * Listener handed to startOnlineChecking and stopOnlineChecking; the return value of each call
     * replaces it. It is reset to null in onActivityCreated.
     */
    private ValueEventListener lookingOnlineListener;
    private AdView adView;
    private Button notifyClubButton;
    private boolean boardStarted;  // set once BoardActivity has been started.
    private LookingUserAdapter counterPartyAdapter;
    private Button playAndroidButton;
    /**
     * Host activity, cached in onViewCreated and checked for null and isFinishing before a dialog
     * is shown or the host is finished.
     */
    private SelectCounterParty selectActivity;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clearing these gives each activity creation a fresh start: lookingOnlineListener is what
        // the next startOnlineChecking receives, and a false boardStarted lets
        // handleSessionSnapshot open BoardActivity again.
        lookingOnlineListener = null;
        boardStarted = false;

        final RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.matchselect);
        // The list starts hidden while the empty-state message and both buttons are shown; these
        // same views are handed to LookingUserAdapter below.
        recyclerView.setVisibility(View.GONE);
        TextView emptyText = (TextView) getActivity().findViewById(R.id.nobodyinclubmessage);

        notifyClubButton = (Button) getActivity().findViewById(R.id.notifyclubmembers);
        notifyClubButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // As playWithAndroid, nothing happens without a user.
                if (AppState.getInstance().getUserProfile() == null)
                    return;
                // The text ends with at most the first three characters of the user id. An id
                // "x9Kq2" gives the resource text, a space and "x9K...", and an id "ab" gives
                // "ab..." because Math.min caps the substring end at the length.
                String tweetText = AppState.getInstance().getUserProfile().getUserid();
                tweetText = getResString(R.string.tweetnotification) + " " + tweetText.substring(0,Math.min(3,tweetText.length())) + "...";
                final String  notifyText = getResString(R.string.yournotificationsend);
                // On confirmation a second dialog reports that the notification was sent; the
                // inner confirm and both cancel branches do nothing.
                postTweet(tweetText, new OutcomeCallback() {
                    @Override
                    public void onConfirm() {
                        showConfirmDialog(notifyText, false, new OutcomeCallback() {
                            @Override
                            public void onConfirm() {
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                    }
                });

                // This runs right after postTweet is called, not from its callbacks, so the
                // timestamp is written whether or not the user confirms. currentUser is fetched
                // from auth only when it is not yet cached, and with no signed-in user nothing is
                // written.
                currentUser = (currentUser == null) ? auth.getCurrentUser() : currentUser;
                if (currentUser != null) {
                    final Map<String, Object> updatedNode = new HashMap<>();
                    // Writes the server's clock, not the device's, under p/<deviceId>/c; a device
                    // id "d1" gives the key "p/d1/c".
                    updatedNode.put("p/" + getDeviceId() + "/c", ServerValue.TIMESTAMP);

                    database.updateChildren(updatedNode)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        // Only after the write succeeds is the whole p/<deviceId>
                                        // node read back once, so the record holds the
                                        // server-assigned value.
                                        final DatabaseReference ref = database.child("p").child(getDeviceId());
                                        ref.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                Log.d("SelectCPFragment", "onAuthSuccess onDataChange = " + dataSnapshot.toString());
                                                if (dataSnapshot != null && dataSnapshot.getChildrenCount() > 0) {
                                                    ServerTimeRecord record = dataSnapshot.getValue(ServerTimeRecord.class);
                                                    if (record != null) {

                                                        // The difference is taken from the record that was
                                                        // read back. With servertime 5000000 and pushtime
                                                        // 3000000 it is 2000000, which passes the test,
                                                        // while a difference of exactly 1800000 does not.
                                                        Long timediff =
                                                                        record.getServertime().longValue() -
                                                                        record.getPushtime().longValue() ;
                                                        if (  timediff >
                                                                    1800000L) {
                                                            // Subscribes this device to the "draughts" messaging
                                                            // topic; the completion result is ignored.
                                                            FirebaseMessaging.getInstance().subscribeToTopic("draughts")
                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                        }
                                                                    });

                                                            // Records the server time under p/<deviceId>/l right
                                                            // after the subscription request, without waiting
                                                            // for it to finish.
                                                            final Map<String, Object> updatedNode = new HashMap<>();
                                                            updatedNode.put("p/" + getDeviceId() + "/l", ServerValue.TIMESTAMP);

                                                            database.updateChildren(updatedNode)
                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                        }
                                                                    });
                                                        }
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                            }
                                        });
                                    }
                                }
                            });
                }
            }
        });

        // Same action as the public playWithAndroid, which does nothing when no user profile is
        // loaded.
        playAndroidButton = (Button) getActivity().findViewById(R.id.playwithandroidbutton);
        playAndroidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playWithAndroid();
            }
        });

        emptyText.setVisibility(View.VISIBLE);
        notifyClubButton.setVisibility(View.VISIBLE);
        playAndroidButton.setVisibility(View.VISIBLE);


        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is started in startLobbyListening once registration completes, reset in
        // onPause and stopped in stopLobbyListening.
        counterPartyAdapter = new LookingUserAdapter((SelectCounterParty) getActivity(), recyclerView,
                                                            getDeviceId(), emptyText, notifyClubButton, playAndroidButton);
        recyclerView.setAdapter(counterPartyAdapter);
        // Clears opponent state left from an earlier game before the lobby starts; playWithAndroid
        // sets the opponent profile again and clears it once its board exists.
        AppState.getInstance().setFlag(false);
        AppState.getInstance().setOpponentProfile(null);

        // A 50-high banner is created on each activity creation and added to the adView container;
        // onDestroy releases it.
        adView = new AdView(getContext(),  "YOUR_PLACEMENT_ID",
                AdSize.BANNER_HEIGHT_50);

        // Find the Ad Container
        LinearLayout adContainer = (LinearLayout) getActivity().findViewById(R.id.adView);
        // Add the ad view to your activity layout
        adContainer.addView(adView);
        // Request an ad
        adView.loadAd();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.selectcounterparty, container, false);
    }


    @Override
    public void onDestroy() {

        // Releases the ad created in onActivityCreated before the fragment itself is torn down.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();
        // The adapter is reset before the teardown in stopLobbyListening, which is the counterpart
        // of startLobbyListening in onResume.
        counterPartyAdapter.resetState();
        stopLobbyListening();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Runs on every return to the foreground, matching the stop in onPause, so registration
        // and listeners are set up again each time.
        startLobbyListening();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // The host must be a SelectCounterParty, as the cast in onActivityCreated also requires.
        selectActivity = (SelectCounterParty) getActivity();
    }


    /**
     * Builds a dialog from the list that SessionRestoreListener collected. A non-empty list gives
     * a choice list with a cancel button, and an empty one gives an OK-only message. Picking an
     * item calls setDeviceSession with that session's id and, once it is done, stores the
     * session's cpid as the counterparty in AppState. The dialog goes into the inherited dialog
     * field.
     */
    void showSavedSessions(final ArrayList<SavedSession> sessions) {

        if (sessions.size()>0) {

            // The adapter's own selection listener performs the same steps as the builder's click
            // handler below.
            final SavedSessionAdapter adapter = new SavedSessionAdapter(activity, sessions, new SavedSessionAdapter.OnSessionSelectListener() {
                @Override
                public void onSelect(int item) {
                    Log.d("SelectCPFragment", " SavedSessionAdapter selected counterparty = " + item);
                    final SavedSession selectedSession = sessions.get(item);
                    // The counterparty id is set only after setDeviceSession reports completion.
                    setDeviceSession(selectedSession.getSessionid(), new CompleteCallback() {
                        @Override
                        public void onDone() {
                            AppState.getInstance().setCounterpartyId(selectedSession.getCpid());
                        }
                    });
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder( activity, R.style.CheckersClubDialogStyle);
            builder.setCancelable( true );
            builder.setTitle( getResString(R.string.selectsavedsession) );

            // -1 means no item starts checked. The tapped position indexes sessions directly, so
            // the adapter must list sessions in the same order.
            builder.setSingleChoiceItems( adapter, -1, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {
                    Log.d("SelectCPFragment", "builder SavedSessionAdapter selected counterparty = " + item);
                    final SavedSession selectedSession = sessions.get(item);
                    setDeviceSession( selectedSession.getSessionid(), new CompleteCallback() {
                        @Override
                        public void onDone() {
                            AppState.getInstance().setCounterpartyId(selectedSession.getCpid());
                        }
                    });
                }
            });

            builder
                    .setCancelable(true)
                    .setNegativeButton(getResString(R.string.canceltext),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();
                                } });
            dialog = builder.create();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder( activity, R.style.CheckersClubDialogStyle);
            builder
                    .setCancelable(true)
                    .setMessage( getResString(R.string.nosavedsessionsfound))
            ;

            builder.setPositiveButton(getResString(R.string.OK), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,int id) {
                    dialog.cancel();
                } } );

            dialog = builder.create();
        }

        // The dialog is built in every case but shown only when the cached host exists and is not
        // finishing.
        if (   selectActivity != null &&
                !selectActivity.isFinishing() ) {
            dialog.show();
        }
    }

    /**
     * Both callbacks of the one-off counterparty check are empty, so only the session check has an
     * effect here.
     */
    @Override
    public void onReady() {
        // These are one-off checks on readiness. startLobbyListening sets up the continuous
        // listeners, and both paths send session snapshots to handleSessionSnapshot.
        checkCounterpartiesOnce(new CounterpartyCallback() {
            @Override
            public void onNone() {
            }

            @Override
            public void onSession(String sessionId) {
            }
        });

        checkSessionOnce(new SnapshotCallback() {
            @Override
            public void onSnapshot(DataSnapshot dataSnapshot) {
                handleSessionSnapshot(dataSnapshot);
            }
        });
    }


    /**
     * Acts only when the snapshot maps to a DeviceRecord with a non-empty s, which BoardActivity
     * receives as the "skey" extra. boardStarted stops a second such snapshot from starting the
     * board again. Finishing the host is attempted on every such snapshot but is guarded by
     * isFinishing.
     */
    private void handleSessionSnapshot(DataSnapshot dataSnapshot) {
        DeviceRecord deviceRecord = dataSnapshot.getValue(DeviceRecord.class);
        if (   deviceRecord!= null &&
               deviceRecord.getS()!=null &&
              !deviceRecord.getS().isEmpty() ) {
            if (!boardStarted) {
                Intent nextActivity = new Intent(selectActivity, BoardActivity.class);
                nextActivity.putExtra("skey", deviceRecord.getS());
                // Cleared so the key travels only in the intent extra. StartFragment creates a new
                // device id when the session key is null or empty.
                AppState.getInstance().setSessionKey(null);
                startActivity(nextActivity);
                boardStarted = true;
            }
            if (   selectActivity !=null &&
                  !selectActivity.isFinishing() ) {
                selectActivity.finish();
            }
        }
    }

    /**
     * Returns null until onActivityCreated has created the adapter.
     */
    public LookingUserAdapter getCounterPartyAdapter() {

        return counterPartyAdapter;
    }

    /**
     * The adapter and online checking start only after registration succeeds. Counterparty and
     * session listening start right away without waiting. The listener that is returned is kept so
     * stopLobbyListening can stop it.
     */
    public void startLobbyListening( ) {

        registerLookingForMatch(new RegisterCallback() {
            @Override
            public void onRegistered() {
                // Called from the registration callback, so the adapter does not start unless
                // registration completes.
                getCounterPartyAdapter().start();

                 // markLookingOnline runs on each online report, while offline reports are only
                 // logged.
                 lookingOnlineListener = startOnlineChecking(lookingOnlineListener, new OnlineCallback() {
                     @Override
                     public void onOnline() {
                         Log.d("SelectCPFragment", "SelectCP online checking");
                         markLookingOnline();
                     }

                     @Override
                     public void onOffline() {
                         Log.d("SelectCPFragment", "SelectCP offline");
                     }
                 });
            }
        });

        // Both counterparty callbacks are empty, so this listener's reports have no effect in this
        // class; session changes arrive through startSessionListening below.
        startCounterpartyListening(new CounterpartyCallback() {
            @Override
            public void onNone() {
            }

            @Override
            public void onSession(String sessionId) {
            }
        });

        startSessionListening(new SnapshotCallback() {
            @Override
            public void onSnapshot(DataSnapshot dataSnapshot) {
                handleSessionSnapshot(dataSnapshot);
            }
        });
    }

    /**
     * Undoes startLobbyListening. The adapter stops only when looking entries were actually
     * cleared, while the other listeners stop unconditionally.
     */
    public void stopLobbyListening() {

        clearLookingEntries(new ClearCallback() {
            @Override
            public void onCleared() {
                getCounterPartyAdapter().stopListening();
            }

            @Override
            public void onEmpty() {
            }
        });
        stopCounterpartyListening();
        stopSessionMonitor();

        // The return value is stored so the field reflects the stopped state before the next
        // startLobbyListening.
        lookingOnlineListener = stopOnlineChecking( lookingOnlineListener);
    }

    /**
     * Needs a signed-in user; without one nothing happens and no dialog appears. keepSynced asks
     * the Firebase client to keep the sessions node cached locally. The one-time read goes to a
     * new SessionRestoreListener on each call, and that listener ends by calling
     * showSavedSessions.
     */
    public void restoreSavedSessions( ) {

        currentUser = (currentUser == null) ? auth.getCurrentUser() : currentUser;
        if (currentUser != null) {
            database.child("sessions").keepSynced(true);
            database.child("sessions").
                    addListenerForSingleValueEvent( new SessionRestoreListener(this) );
        }
    }

    /**
     * Requires a signed-in currentUser. Listeners stop before du/<deviceId>/<uid> is removed, and
     * clearing runs whether or not the removal succeeded. goBack runs once the looking entries are
     * cleared: clearLookingEntries calls onEmpty after onCleared, and also when there were none.
     */
    public void clearDuRecord() {

        stopCounterpartyListening();
        stopSessionMonitor();

        // Built from the default database instance, not the database field; a device id "d1" and
        // uid "u1" give the path "du/d1/u1".
        final DatabaseReference ref = FirebaseDatabase.getInstance().
                getReference( "du/" + getDeviceId() + "/" + currentUser.getUid());
        ref.removeValue().
                addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // onCleared stops the adapter as stopLobbyListening does, and onEmpty is
                        // the only path here that leaves the screen.
                        clearLookingEntries(new ClearCallback() {
                            @Override
                            public void onCleared() {
                                getCounterPartyAdapter().stopListening();
                            }

                            @Override
                            public void onEmpty() {
                                goBack();
                            }
                        });
                    }
                });
    }


    /**
     * Works only with a loaded user profile. It fills AppState for a game against
     * DeviceUtils.COMPUTER: that counterparty id, a profile built by UserProfile(true, context),
     * and the role "r". createBoard receives this device's id, the computer id, that profile's
     * fbid, a serialized request, the login key and a callback.
     */
    public void playWithAndroid( ) {

        if (AppState.getInstance().getUserProfile() != null) {

            AppState.getInstance().setCounterpartyId(DeviceUtils.COMPUTER);
            AppState.getInstance().setOpponentProfile( new UserProfile(true, getContext() ) );
            AppState.getInstance().setRole("r");
            // Read back from AppState right after it is set, so fbid belongs to the profile just
            // created.
            String fbid = AppState.getInstance().getOpponentProfile().getFbid();


            // The request carries an empty u and an r of 0 and is passed to createBoard as JSON.
            final ChallengeRequest request = new ChallengeRequest();
            request.setU("");
            request.setR(0);

            createBoard(
                    getDeviceId(),
                    DeviceUtils.COMPUTER,
                    fbid,
                    request.toJson(),  true, AppState.getInstance().getLoginKey(), null, new BoardCreatedCallback() {
                        @Override
                        public void onBoardCreated(String boardId) {
                            // The profile is cleared only after the board is created, so the one
                            // set above stays in AppState while createBoard runs.
                            AppState.getInstance().setOpponentProfile(null);
                        }
                    });
        }
    }
}
