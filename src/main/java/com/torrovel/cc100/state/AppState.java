/*
 * Holds one process-wide AppState that the screens read and change instead of passing values among
 * themselves. Most members are plain fields with accessors. The one with behavior is server time:
 * refresh fetches the database's clock offset asynchronously, and getServerTime applies the last
 * value fetched. Field initializers set the starting settings, and the tests return every instance
 * field to them before each test.
 */
package com.torrovel.cc100.state;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.torrovel.cc100.model.BoardRecord;
import com.torrovel.cc100.model.UserProfile;

/**
 * The app's state shared by the screens: the signed-in member, the counterparty, the session in
 * play and the board's settings.
 */
public class AppState {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and always gives the
     * same object.
     */
    private static final AppState instance = new AppState();

    /**
     * Must be set before refresh does anything. While it is null, refresh returns without a read
     * and the offset stays as it was.
     */
    private DatabaseReference databaseReference;
    /**
     * Milliseconds to add to the device clock. It is 0 until the first refresh reply, so until
     * then server time equals local time.
     */
    private long serverTimeOffset;

    private UserProfile userProfile;
    private UserProfile opponentProfile;   // the counterparty's profile
    private String counterpartyId;      // the counterparty's device id, "r" for the computer
    private String channelId;           // the chat channel d of the session in play
    private String sessionKey;
    private String loginKey;
    private String lookingKey;
    private BoardRecord boardRecord;
    private CharSequence lastMessage;
    private String role;

    /**
     * Starting settings: this side plays white and is active, timer, refresh and chat are on, chat
     * status is 0, the window is one hour, there is no timeout and the reward is 10.
     */
    private boolean white = true;
    private boolean active = true;
    private boolean flag;
    private boolean partyOnline;
    private boolean opponentOnline;

    private boolean timerEnabled = true;
    private boolean refreshRequired = true;
    private boolean chatEnabled = true;
    private int chatStatus = 0;
    private int timeWindowHours = 1;
    private long timeoutSeconds = 0;
    private int rewardAmount = 10;

    public static AppState getInstance() {
        return instance;
    }

    /**
     * Reads the server time offset again; getServerTime uses it.
     */
    public void refresh() {
        if (databaseReference != null) {
            // A single-value read: the offset is fetched once per call and not followed, so later
            // clock drift needs another refresh.
            databaseReference.child(".info").child("serverTimeOffset").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Read as a Double since the value can arrive with a fraction. longValue drops
                    // the fraction toward zero, so 1500.7 becomes 1500 and -20.9 becomes -20, and
                    // a missing value sets the offset to 0.
                    Double offset = dataSnapshot.getValue(Double.class);
                    serverTimeOffset = offset == null ? 0L : offset.longValue();
                }

                // A cancelled read changes nothing, leaving the previous offset in use.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    public long getServerTime() {
        // With a local clock of 1,000,000 ms and an offset of -2,500, this gives 997,500.
        return System.currentTimeMillis() + serverTimeOffset;
    }

    public DatabaseReference getDatabaseReference() {
        return databaseReference;
    }

    public void setDatabaseReference(DatabaseReference databaseReference) {
        this.databaseReference = databaseReference;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public UserProfile getOpponentProfile() {
        return opponentProfile;
    }

    public void setOpponentProfile(UserProfile opponentProfile) {
        this.opponentProfile = opponentProfile;
    }

    public String getCounterpartyId() {
        return counterpartyId;
    }

    public void setCounterpartyId(String counterpartyId) {
        this.counterpartyId = counterpartyId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getLoginKey() {
        return loginKey;
    }

    public String getLookingKey() {
        return lookingKey;
    }

    public void setLookingKey(String lookingKey) {
        this.lookingKey = lookingKey;
    }

    public BoardRecord getBoardRecord() {
        return boardRecord;
    }

    public void setBoardRecord(BoardRecord boardRecord) {
        this.boardRecord = boardRecord;
    }

    public CharSequence getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(CharSequence lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public boolean isWhite() {
        return white;
    }

    public void setWhite(boolean white) {
        this.white = white;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setPartyOnline(boolean partyOnline) {
        this.partyOnline = partyOnline;
    }

    public void setOpponentOnline(boolean opponentOnline) {
        this.opponentOnline = opponentOnline;
    }

    public boolean isTimerEnabled() {
        return timerEnabled;
    }

    public boolean isRefreshRequired() {
        return refreshRequired;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public int getChatStatus() {
        return chatStatus;
    }

    public int getTimeWindowHours() {
        return timeWindowHours;
    }

    public long getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }
}
