/*
 * Base for every screen fragment. Once the activity is created, it fixes the activity, Firebase
 * auth, the database root and the signed-in user, then posts onReady; the subclass drives the flow
 * from there through asynchronous steps that each report through a Callbacks or local listener
 * type. The device id kept in shared preferences, together with the user id, addresses the device
 * record, which holds the current session and is read, watched and rewritten by the session
 * methods and by createBoard. Invitation listening and the device-session watch share one listener
 * slot, so starting one stops the other, while the session monitor and online checking are held
 * separately. The steps that use the device record re-read the signed-in user first and stop, or
 * report no session, while nobody is signed in.
 */
package com.torrovel.cc100;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.torrovel.cc100.model.Board;
import com.torrovel.cc100.model.ChallengeRequest;
import com.torrovel.cc100.model.Invitation;
import com.torrovel.cc100.model.LoginResponse;
import com.torrovel.cc100.model.UserProfile;
import com.torrovel.cc100.state.AppState;
import com.torrovel.cc100.utilities.DeviceUtils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The steps every screen shares: the device id, the version, session and registration checks,
 * the account, the lobby's looking list, invitations and device sessions, and new boards.
 * Records: du/<device>/<uid> (s the session id), accounts/<uid>, lookingforcounterparty/mem/<n>,
 * counterparties/<device>/<from device>, sessions/<id>.
 */
public abstract class ClubFragment extends Fragment implements Callbacks {

    private static final String TAG = "ClubFragment";
    /**
     * Name of the private preferences file that keeps the device id under DEVICE_ID.
     */
    private static final String PREFERENCES = "cc100";
    private static final String DEVICE_ID = "deviceid";

    /**
     * Called only when the app may go on; an outdated app opens the upgrade screen instead and
     * this is never called.
     */
    interface VersionCallback {
        void onVersionOk();
    }

    interface SnapshotCallback {
        void onSnapshot(DataSnapshot dataSnapshot);
    }

    /**
     * After removals onCleared and then onEmpty both run; with nothing to remove, only onEmpty
     * runs.
     */
    interface ClearCallback {
        void onCleared();
        void onEmpty();
    }

    /**
     * onAccount also receives null, both for an empty uid and for a missing account record.
     */
    interface ProfileCallback {
        void onAccount(UserProfile profile);
        void onLoadError(DatabaseError error);
    }

    /**
     * Shared by postTweet and showConfirmDialog for their two outcomes.
     */
    interface OutcomeCallback {
        void onConfirm();
        void onCancel();
    }

    /**
     * Set in onActivityCreated together with auth, database and currentUser; the steps below
     * expect that to have run.
     */
    protected BaseActivity activity;
    protected FirebaseAuth auth;
    protected DatabaseReference database;
    /**
     * Re-read from auth at the start of most steps, because a sign-in or sign-out can change it
     * after onActivityCreated.
     */
    protected FirebaseUser currentUser;
    protected LoginResponse loginParams;
    /**
     * Holds the last dialog built by showConfirmDialog.
     */
    protected AlertDialog dialog;

    /**
     * Loaded or created on first use by getDeviceId.
     */
    private String deviceId;
    /**
     * Shared slot: startCounterpartyListening and watchDeviceSession both store their reference
     * and listener here, so only one of them is attached at a time.
     */
    private DatabaseReference counterpartyRef;
    private ValueEventListener counterpartyListener;
    /**
     * Attached to the whole device record by startSessionListening and detached by
     * stopSessionMonitor.
     */
    private ValueEventListener sessionListener;
    /**
     * Set when an invitation is accepted and never reset in this class, so this fragment accepts
     * at most one invitation.
     */
    private boolean invitationAccepted;

    /**
     * Runs once the activity is created and the signed-in user is known, again after a sign-in and
     * after saveProfile has written the profile.
     */
    public abstract void onReady();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host activity to extend BaseActivity; AppState receives the same
        // database root for code that runs outside the fragments.
        activity = (BaseActivity) getActivity();
        auth = FirebaseAuth.getInstance();
        database = FirebaseDatabase.getInstance().getReference();
        AppState.getInstance().setDatabaseReference(database);
        currentUser = auth.getCurrentUser();
        // Posted, so the subclass has finished its own onActivityCreated first.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached before the posted task runs, and onReady is
                // then skipped.
                if (isAdded()) {
                    onReady();
                }
            }
        });
    }

    public void setLoginParams(LoginResponse loginParams) {
        this.loginParams = loginParams;
    }

    private SharedPreferences preferences() {
        // Needs an attached activity; getDeviceId checks for one before reaching here.
        return getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void loadDeviceId() {
        // Leaves deviceId null when nothing is stored yet, and createDeviceId then fills it.
        deviceId = preferences().getString(DEVICE_ID, null);
    }

    /** Creates and keeps a device id when none is stored yet. */
    public void createDeviceId() {
        if (deviceId == null) {
            // A random UUID's 36-character text, stripped of its four hyphens, leaves 32 hex
            // digits; apply writes the preference in the background.
            deviceId = UUID.randomUUID().toString().replace("-", "");
            preferences().edit().putString(DEVICE_ID, deviceId).apply();
        }
    }

    public String getDeviceId() {
        // Loads the id, or creates and stores one, on first use; with no id yet and no attached
        // activity, this returns null.
        if (deviceId == null && getActivity() != null) {
            loadDeviceId();
            createDeviceId();
        }
        return deviceId;
    }

    public String getResString(int id) {
        // Returns the empty string when the fragment has no activity yet, so callers never get
        // null.
        return activity != null ? activity.getString(id) : "";
    }

    public void reportError(Exception e) {
        Log.e(TAG, "database error", e);
    }

    private void openScreen(Class<?> screen, String extra, String value) {
        // Starts the new screen and finishes the current one, so Back does not lead here again;
        // the extra is added only for a non-null value.
        Intent intent = new Intent(activity, screen);
        if (value != null) {
            intent.putExtra(extra, value);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * A stored minimum version above this app's version opens the upgrade page.
     */
    public void checkVersion(final VersionCallback callback) {
        database.child("minversion").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Long minimum = dataSnapshot.getValue(Long.class);
                // A missing minversion lets the app go on. Example: a stored minimum of 12 with
                // versionCode 10 opens UpgradeActivity and the callback never runs; a minimum of
                // 10 or less calls onVersionOk.
                if (minimum != null && minimum > appVersion()) {
                    openScreen(UpgradeActivity.class, null, null);
                } else {
                    callback.onVersionOk();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed read does not block the app.
                callback.onVersionOk();
            }
        });
    }

    private long appVersion() {
        try {
            // versionCode is an int widened to long; if the package cannot be found, 0 makes any
            // positive stored minimum open the upgrade page.
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private DatabaseReference deviceRecord() {
        // Path du/<device>/<uid>; needs a non-null currentUser and a device id, which is why its
        // callers re-read the user and return first when it is null.
        return database.child("du").child(getDeviceId()).child(currentUser.getUid());
    }

    /**
     * A session stored for this device and user loads the member's account and goes to
     * onSessionFound; otherwise onNoSession.
     */
    public void checkDeviceSession(final SessionCallback callback) {
        // Re-read because a sign-in since onActivityCreated changes the user.
        currentUser = auth.getCurrentUser();
        if (currentUser == null) {
            callback.onNoSession();
            return;
        }
        deviceRecord().child("s").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final String session = dataSnapshot.getValue(String.class);
                if (DeviceUtils.isEmpty(session)) {
                    callback.onNoSession();
                    return;
                }
                // The session is reported only after the account has loaded into AppState, so
                // onSessionFound can rely on the profile being set there, although it may be null
                // for a missing record.
                loadAccount(currentUser.getUid(), new ProfileCallback() {
                    @Override
                    public void onAccount(UserProfile profile) {
                        AppState.getInstance().setUserProfile(profile);
                        callback.onSessionFound(session);
                    }

                    @Override
                    public void onLoadError(DatabaseError error) {
                        // A failed account read is only logged, and neither onNoSession nor
                        // onSessionFound runs.
                        reportError(error.toException());
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read counts as no session.
                callback.onNoSession();
            }
        });
    }

    /**
     * Leads on to the screen that applies: login with nobody signed in, the profile while the user
     * id or the terms are missing, the e-mail verification while the address is not verified, and
     * otherwise the lobby once the device is registered under du/<device>/<uid>.
     */
    public void checkDeviceRegistration() {
        currentUser = auth.getCurrentUser();
        if (currentUser == null) {
            // On the login screen itself nothing is opened, so it never reopens itself.
            if (!(activity instanceof LoginActivity)) {
                openScreen(LoginActivity.class, null, null);
            }
            return;
        }
        loadAccount(currentUser.getUid(), new ProfileCallback() {
            @Override
            public void onAccount(UserProfile profile) {
                // A missing account record yields a profile built from the auth user, with its
                // registration date taken from AppState's server time; it goes into AppState but
                // is not written to accounts here.
                if (profile == null) {
                    profile = new UserProfile();
                    profile.setFbid(currentUser.getUid());
                    profile.setE(currentUser.getEmail());
                    profile.setUserid(currentUser.getDisplayName());
                    profile.setRegistrationDate(AppState.getInstance().getServerTime());
                }
                AppState.getInstance().setUserProfile(profile);
                // Both later screens get the profile as JSON under profileupdate, so a profile
                // that was never stored still reaches them.
                if (DeviceUtils.isEmpty(profile.getUserid()) || !profile.isTc()) {
                    openScreen(ProfileActivity.class, "profileupdate", profile.toJson());
                } else if (!currentUser.isEmailVerified()) {
                    openScreen(VerifyeMailActivity.class, "profileupdate", profile.toJson());
                } else {
                    Map<String, Object> registration = new HashMap<>();
                    // updateChildren writes only n and t, so the s session id already stored in
                    // the record is kept.
                    registration.put("n", Build.MODEL);
                    registration.put("t", ServerValue.TIMESTAMP);
                    deviceRecord().updateChildren(registration).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                // The lobby opens only once the registration is written; a failed
                                // write is logged and the current screen stays.
                                openScreen(SelectCounterParty.class, null, null);
                            } else {
                                reportError(task.getException());
                            }
                        }
                    });
                }
            }

            @Override
            public void onLoadError(DatabaseError error) {
                reportError(error.toException());
            }
        });
    }

    public void proceedWithCounterparty(String sessionId) {
        // Opens the board for that session with its id as skey, and finishes this screen.
        openScreen(BoardActivity.class, "skey", sessionId);
    }

    /**
     * Signs out and returns to the login screen, handing loginParams on when set.
     */
    public void goBack() {
        // Signing out before the login screen opens means that screen starts with nobody signed
        // in.
        auth.signOut();
        openScreen(LoginActivity.class, "loginparameters", loginParams == null ? null : loginParams.toJson());
    }

    public void saveProfile(final UserProfile profile) {
        // setValue replaces the whole accounts/<uid> record; only after it succeeds does AppState
        // get the profile and onReady run again, while a failure is just logged.
        database.child("accounts").child(currentUser.getUid()).setValue(profile)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            AppState.getInstance().setUserProfile(profile);
                            onReady();
                        } else {
                            reportError(task.getException());
                        }
                    }
                });
    }

    public void loadAccount(String uid, final ProfileCallback callback) {
        // An empty uid is answered at once, on the calling thread, with a null profile, just as a
        // missing record is.
        if (DeviceUtils.isEmpty(uid)) {
            callback.onAccount(null);
            return;
        }
        database.child("accounts").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue gives null when the record does not exist.
                callback.onAccount(dataSnapshot.getValue(UserProfile.class));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onLoadError(databaseError);
            }
        });
    }

    private DatabaseReference lookingList() {
        return database.child("lookingforcounterparty").child("mem");
    }

    /**
     * Puts this device into the looking list under its existing number, or under the next one
     * after the highest, marked online.
     */
    public void registerLookingForMatch(final RegisterCallback callback) {
        // While signed out nothing happens and the callback never runs; the same holds when either
        // read below is cancelled.
        currentUser = auth.getCurrentUser();
        if (currentUser == null) {
            return;
        }
        // Reuses the key of the first entry already holding this device id, so the device keeps
        // one number instead of gaining a second entry.
        lookingList().orderByChild("s").equalTo(getDeviceId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChildren()) {
                    register(dataSnapshot.getChildren().iterator().next().getKey(), callback);
                    return;
                }
                // Keys are numbers, and orderByKey with limitToLast(1) yields the highest.
                // Example: entries 3, 7 and 12 give 13; an empty list leaves next at 1.
                lookingList().orderByKey().limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot last) {
                        long next = 1;
                        for (DataSnapshot child : last.getChildren()) {
                            next = Long.parseLong(child.getKey()) + 1;
                        }
                        register(String.valueOf(next), callback);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Replaces any earlier entry under that key; the key reaches AppState only after a successful
     * write, and markLookingOnline relies on it.
     */
    private void register(final String key, final RegisterCallback callback) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("s", getDeviceId());
        entry.put("t", ServerValue.TIMESTAMP);
        entry.put("o", ServerValue.TIMESTAMP);
        lookingList().child(key).setValue(entry).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    AppState.getInstance().setLookingKey(key);
                    callback.onRegistered();
                } else {
                    reportError(task.getException());
                }
            }
        });
    }

    /**
     * Removes this device's looking entries: onCleared once some were removed, then onEmpty when
     * none of this device is left.
     */
    public void clearLookingEntries(final ClearCallback callback) {
        // Finds entries by their s field, the same way registerLookingForMatch finds an existing
        // one.
        lookingList().orderByChild("s").equalTo(getDeviceId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The looking key is cleared before any removal, so markLookingOnline does nothing
                // until the device registers again.
                AppState.getInstance().setLookingKey(null);
                if (!dataSnapshot.hasChildren()) {
                    callback.onEmpty();
                    return;
                }
                // Null values in one updateChildren call delete every matched entry in a single
                // write.
                Map<String, Object> removals = new HashMap<>();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    removals.put(child.getKey(), null);
                }
                lookingList().updateChildren(removals).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // Both run once the write completes, whether or not it succeeded.
                        callback.onCleared();
                        callback.onEmpty();
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Follows .info/connected; returns the listener it holds, the given one when already running.
     */
    public ValueEventListener startOnlineChecking(ValueEventListener listener, final OnlineCallback callback) {
        // A listener already held is returned unchanged, so calling this again never attaches a
        // second one; the caller must keep the result and later pass it to stopOnlineChecking.
        if (listener != null) {
            return listener;
        }
        listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing or false value counts as offline; the first call comes with the
                // current state right after the listener is attached.
                if (Boolean.TRUE.equals(dataSnapshot.getValue(Boolean.class))) {
                    callback.onOnline();
                } else {
                    callback.onOffline();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        database.child(".info").child("connected").addValueEventListener(listener);
        return listener;
    }

    /**
     * Returns null so the caller can write it back into the field it holds, marking the checking
     * as stopped.
     */
    public ValueEventListener stopOnlineChecking(ValueEventListener listener) {
        if (listener != null) {
            database.child(".info").child("connected").removeEventListener(listener);
        }
        return null;
    }

    /**
     * Marks this device's looking entry online, and has the server take the mark away when the
     * connection drops.
     */
    public void markLookingOnline() {
        // Null before registration or after clearLookingEntries, and nothing is marked then.
        String key = AppState.getInstance().getLookingKey();
        if (key != null) {
            DatabaseReference online = lookingList().child(key).child("o");
            // The disconnect action is registered before the write, so the server removes the mark
            // even if the connection drops right after it is set.
            online.onDisconnect().removeValue();
            online.setValue(ServerValue.TIMESTAMP);
        }
    }

    /**
     * Used by both the continuous and the one-time invitation checks. The first child that reads
     * as an Invitation is accepted, its key being the inviting device, and the callback hears
     * nothing until the board exists. With no usable child, or once an invitation has been
     * accepted, onNone runs.
     */
    private ValueEventListener invitationListener(final CounterpartyCallback callback) {
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    Invitation invitation = child.getValue(Invitation.class);
                    if (invitation != null && !invitationAccepted) {
                        // Set before the asynchronous accept begins, so snapshots arriving in the
                        // meantime cannot start a second board.
                        invitationAccepted = true;
                        acceptInvitation(child.getKey(), invitation, callback);
                        return;
                    }
                }
                callback.onNone();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
    }

    /**
     * The invited device accepts one invitation and drops the others pending with it, creates the
     * board, playing its preferred colour, and both devices are pointed at it.
     */
    private void acceptInvitation(String fromDevice, Invitation invitation, final CounterpartyCallback callback) {
        // Deleting every invitation of this device also fires a live listener on it again, if one
        // is attached, which then finds none and reports onNone.
        database.child("counterparties").child(getDeviceId()).removeValue();
        UserProfile user = AppState.getInstance().getUserProfile();
        ChallengeRequest request = new ChallengeRequest();
        // Without a loaded profile, the request carries an empty user id and this side does not
        // play white.
        request.setU(user == null ? "" : user.getUserid());
        request.setR(1);
        // This device becomes the p side and the inviter the o side, with the inviter's uid taken
        // from the invitation's f field; no channel or air value is passed, so createBoard makes a
        // new channel and stores an empty w.
        createBoard(getDeviceId(), fromDevice, invitation.getF(), request.toJson(), user != null && user.isW(),
                null, null, new BoardCreatedCallback() {
                    @Override
                    public void onBoardCreated(String sessionId) {
                        callback.onSession(sessionId);
                    }
                });
    }

    public void startCounterpartyListening(CounterpartyCallback callback) {
        // Stops whatever the shared slot holds first, including a device-session watch.
        stopCounterpartyListening();
        counterpartyRef = database.child("counterparties").child(getDeviceId());
        counterpartyListener = invitationListener(callback);
        counterpartyRef.addValueEventListener(counterpartyListener);
    }

    public void checkCounterpartiesOnce(CounterpartyCallback callback) {
        // A single read with its own listener; the shared slot is left alone.
        database.child("counterparties").child(getDeviceId()).addListenerForSingleValueEvent(invitationListener(callback));
    }

    public void stopCounterpartyListening() {
        // counterpartyRef is always set together with the listener, so it is non-null here.
        if (counterpartyListener != null) {
            counterpartyRef.removeEventListener(counterpartyListener);
            counterpartyListener = null;
        }
    }

    /**
     * Reports the device's session each time it changes to another non-empty one than first seen;
     * stopped by stopCounterpartyListening.
     */
    public void watchDeviceSession(final CounterpartyCallback callback) {
        currentUser = auth.getCurrentUser();
        if (currentUser == null) {
            return;
        }
        // Replaces any invitation listening, since both use the same slot.
        stopCounterpartyListening();
        counterpartyRef = deviceRecord().child("s");
        counterpartyListener = new ValueEventListener() {
            // Per-listener state: first marks the initial snapshot, and last holds the value seen
            // before.
            boolean first = true;
            String last;

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String session = dataSnapshot.getValue(String.class);
                // Example: a first value A reports onNone, then B reports onSession(B), B again
                // reports onNone, a removal reports onNone, and B after that reports onSession(B)
                // again, because the previous value was empty.
                boolean changed = !first && !DeviceUtils.isEmpty(session) && !session.equals(last);
                first = false;
                last = session;
                if (changed) {
                    callback.onSession(session);
                } else {
                    callback.onNone();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        counterpartyRef.addValueEventListener(counterpartyListener);
    }

    /** The screen switches only while it is still shown. */
    public void prepareSessionSwitch(SwitchCallback callback) {
        // isAdded is tested first, so activity.isFinishing is reached only for an attached
        // fragment.
        if (isAdded() && !activity.isFinishing()) {
            callback.onProceed();
        } else {
            callback.onSkipped();
        }
    }

    public void getDeviceSession(String device, String uid, final CounterpartyCallback callback) {
        // Reads any device's record, given its id and the member's uid; an empty or unreadable
        // value counts as no session.
        database.child("du").child(device).child(uid).child("s").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String session = dataSnapshot.getValue(String.class);
                if (DeviceUtils.isEmpty(session)) {
                    callback.onNone();
                } else {
                    callback.onSession(session);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onNone();
            }
        });
    }

    public void setDeviceSession(String sessionId, final CompleteCallback callback) {
        currentUser = auth.getCurrentUser();
        if (currentUser == null) {
            return;
        }
        // onDone runs once the write completes, whether it succeeded or not; while signed out
        // nothing is written and the callback never runs.
        deviceRecord().child("s").setValue(sessionId).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                callback.onDone();
            }
        });
    }

    public void startSessionListening(final SnapshotCallback callback) {
        currentUser = auth.getCurrentUser();
        if (currentUser == null) {
            return;
        }
        stopSessionMonitor();
        sessionListener = snapshotListener(callback);
        // Listens to the whole record, so changes to n and t as well as s deliver a fresh
        // snapshot.
        deviceRecord().addValueEventListener(sessionListener);
    }

    public void stopSessionMonitor() {
        if (sessionListener != null && currentUser != null) {
            // deviceRecord is rebuilt from the user held now, so the listener is removed from that
            // user's record.
            deviceRecord().removeEventListener(sessionListener);
        }
        sessionListener = null;
    }

    public void checkSessionOnce(SnapshotCallback callback) {
        currentUser = auth.getCurrentUser();
        if (currentUser != null) {
            // A single snapshot through the same adapter; while signed out the callback never
            // runs.
            deviceRecord().addListenerForSingleValueEvent(snapshotListener(callback));
        }
    }

    /**
     * Read errors are dropped, so the callback hears only successful snapshots.
     */
    private ValueEventListener snapshotListener(final SnapshotCallback callback) {
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                callback.onSnapshot(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
    }

    /**
     * Writes a new session on the opening position, this device on side p playing white when
     * white is set, white to move, the chat channel kept when given, the request handed to the
     * counterparty's side only, and points both devices' records at it.
     */
    public void createBoard(String device, String counterparty, String counterpartyUid, String request,
                            boolean white, String channel, String air, final BoardCreatedCallback callback) {
        currentUser = auth.getCurrentUser();
        if (currentUser == null) {
            return;
        }
        // push().getKey() makes the session id on the client without writing anything, so every
        // path below can be built before the single write.
        final String sessionId = database.child("sessions").push().getKey();
        String path = "sessions/" + sessionId + "/";
        Board board = new Board();
        board.initNew();
        Map<String, Object> values = new HashMap<>();
        // The board is set to the opening position and stored in its packed form.
        values.put(path + "b", board.pack());
        // Example: white true puts this device in c, with p/c true and o/c false; white false puts
        // the counterparty in c.
        values.put(path + "c", white ? device : counterparty);
        // When no channel is given, a new key pushed under c becomes the channel.
        values.put(path + "d", DeviceUtils.isEmpty(channel) ? database.child("c").push().getKey() : channel);
        values.put(path + "s", -1);
        values.put(path + "w", air == null ? "" : air);
        // Only the o side carries the request; the p side's m is empty.
        putSide(values, path + "p/", device, currentUser.getUid(), white, "");
        putSide(values, path + "o/", counterparty, counterpartyUid, !white, request);
        values.put("du/" + device + "/" + currentUser.getUid() + "/s", sessionId);
        // A computer counterparty gets no device record, so only real devices are pointed at the
        // session.
        if (!DeviceUtils.isComputer(counterparty)) {
            values.put("du/" + counterparty + "/" + counterpartyUid + "/s", sessionId);
        }
        // One multi-path update writes the session and the device records together, so either all
        // of them are stored or none is.
        database.updateChildren(values).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // The callback runs only after a successful write; a failure is logged and the
                    // callback never runs.
                    callback.onBoardCreated(sessionId);
                } else {
                    reportError(task.getException());
                }
            }
        });
    }

    /**
     * Writes one side under the given prefix: i the device, e the uid, c whether it plays white, d
     * the server time, and m the request.
     */
    private void putSide(Map<String, Object> values, String path, String device, String uid, boolean white, String request) {
        values.put(path + "i", device);
        values.put(path + "e", uid);
        values.put(path + "c", white);
        values.put(path + "d", ServerValue.TIMESTAMP);
        values.put(path + "m", request);
    }

    /** Posts the text as a status update: onConfirm once it is posted, onCancel when it fails. */
    public void postTweet(String text, final OutcomeCallback callback) {
        // The text is the only argument given to update, and the other eight are null; enqueue
        // runs the request in the background and calls back with its outcome.
        TwitterCore.getInstance().getApiClient().getStatusesService()
                .update(text, null, null, null, null, null, null, null, null)
                .enqueue(new Callback<Tweet>() {
                    @Override
                    public void success(Result<Tweet> result) {
                        callback.onConfirm();
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        callback.onCancel();
                    }
                });
    }

    /**
     * Shows the message with OK, and with Cancel as well when withCancel is set.
     */
    public void showConfirmDialog(String message, boolean withCancel, final OutcomeCallback callback) {
        // setCancelable(true) lets Back close the dialog without either callback running.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CheckersClubDialogStyle);
        builder.setCancelable(true).setMessage(message);
        builder.setPositiveButton(getResString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                callback.onConfirm();
            }
        });
        if (withCancel) {
            builder.setNegativeButton(getResString(R.string.canceltext), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    callback.onCancel();
                }
            });
        }
        // The created dialog is kept in the field even when it is not shown because the activity
        // is finishing.
        dialog = builder.create();
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
}
