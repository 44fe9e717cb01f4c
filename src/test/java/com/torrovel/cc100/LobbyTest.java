/*
 * Runs the lobby the way the start flow opens it for a verified member whose profile is saved, and
 * checks what it shows and writes. member() and invitedBy() write the other devices' records the
 * way their own lobbies would. openLobby() has to come after those writes when a test needs them
 * in the first list, and before them when it checks live updates. Tests then tap rows, buttons and
 * menu items and check the database paths and the screens opened. The fields lobby and uid are set
 * only by openLobby().
 */
package com.torrovel.cc100;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torrovel.cc100.model.UserProfile;
import com.torrovel.cc100.state.AppState;
import com.twitter.sdk.android.core.services.StatusesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lobby, run from the start flow of a verified member with a saved profile, with
 * other devices' records written into the database as those devices write them.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest extends AppTest {
    private static final String DEVICE = "mydevice";
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;
    /**
     * Root reference that every test writes through.
     */
    private final DatabaseReference db = FirebaseDatabase.getInstance().getReference();
    private String uid;
    private SelectCounterParty lobby;

    /** Signs a member up and in, saves the account and starts the app, which opens the lobby. */
    private void openLobby(int rm) {
        // Mode 0 is Context.MODE_PRIVATE. The device id is saved before the start flow runs so the
        // lobby registers as "mydevice".
        RuntimeEnvironment.getApplication().getSharedPreferences("cc100", 0).edit().putString("deviceid", DEVICE).commit();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("me@club.org", "secret1");
        idle();
        // The address is marked verified before StartActivity runs, so the flow continues past
        // verification to the lobby.
        FirebaseAuth.markEmailVerified("me@club.org");
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        UserProfile me = profile(uid, "me", "me@club.org", 300);
        // rm gates renaming in settings: 1 lets a new user id be saved, 0 keeps the old one.
        me.setRm(rm);
        db.child("accounts").child(uid).setValue(me);
        // follow takes the activity the start flow opened; the assert requires it to be the lobby.
        lobby = follow(Robolectric.buildActivity(StartActivity.class).setup().get());
        assertEquals(SelectCounterParty.class, lobby.getClass());
    }

    private UserProfile profile(String fbid, String userid, String email, int rating) {
        UserProfile p = new UserProfile();
        p.setFbid(fbid);
        p.setUserid(userid);
        p.setE(email);
        p.setR(rating);
        p.setTc(true);
        return p;
    }

    /** Member n waits on device dev<n> as its lobby writes it; without online mark when offline. */
    private void member(int n, String device, boolean online, String email, int rating) {
        // One hour ago, used as the waiting time, the online mark and the device time, so the
        // records are not fresh.
        long before = System.currentTimeMillis() - HOUR;
        Map<String, Object> entry = new HashMap<>();
        entry.put("s", device);
        entry.put("t", before);
        // An offline member gets a null "o", which the database stores as no child.
        entry.put("o", online ? before : null);
        db.child("lookingforcounterparty/mem/" + n).setValue(entry);
        Map<String, Object> du = new HashMap<>();
        du.put("n", "Phone" + n);
        du.put("t", before);
        db.child("du/" + device + "/uid" + n).setValue(du);
        UserProfile p = profile("uid" + n, "user" + n, email, rating);
        // Wins n and losses 2n give user1 the 1 and 2 shown on the profile screen.
        p.setTw(n);
        p.setTl(2 * n);
        // Registration at time zero, which the profile screen shows as the epoch date.
        p.setRegistrationDate(0L);
        db.child("accounts/uid" + n).setValue(p);
    }

    private void member(int n) {
        // Default: own device, online, and a rating of 100 times n.
        member(n, "dev" + n, true, "user" + n + "@mail.org", 100 * n);
    }

    private RecyclerView list() {
        return lobby.findViewById(R.id.matchselect);
    }

    /** The row the list shows at a position, scrolled into view as a user would. */
    private View row(int position) {
        // Rows exist only while visible, so the list is scrolled and laid out before the holder is
        // fetched.
        list().scrollToPosition(position);
        idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private int stars(View row) {
        int shown = 0;
        // Counts how many of the five star views are visible.
        for (int id : new int[]{R.id.ratestar1, R.id.ratestar2, R.id.ratestar3, R.id.ratestar4, R.id.ratestar5}) {
            shown += row.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    private String dialogText() {
        // Throws when no dialog was ever shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The board the lobby opened last: the session key handed to BoardActivity. */
    private String boardOpened() {
        Intent board = shadowOf(lobby).getNextStartedActivity();
        // Opening a board also finishes the lobby, so both are checked here.
        assertEquals(BoardActivity.class.getName(), board.getComponent().getClassName());
        assertTrue(lobby.isFinishing());
        return board.getStringExtra("skey");
    }

    private String deviceSession() {
        return (String) read("du/" + DEVICE + "/" + uid + "/s");
    }

    @Test
    public void emptyClubShowsWaitingMessageAndTwoButtons() {
        openLobby(0);
        TextView message = lobby.findViewById(R.id.nobodyinclubmessage);
        // With nobody waiting, the message and both buttons show and the list is hidden.
        assertEquals(lobby.getString(R.string.pleasewaituntilmembercome), message.getText().toString());
        for (int id : new int[]{R.id.nobodyinclubmessage, R.id.notifyclubmembers, R.id.playwithandroidbutton}) {
            assertEquals(View.VISIBLE, lobby.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, list().getVisibility());
        // This device registers itself in slot 1 with an online mark.
        assertEquals(DEVICE, read("lookingforcounterparty/mem/1/s"));
        assertNotNull(read("lookingforcounterparty/mem/1/o"));
    }

    @Test
    public void waitingMembersArePagedAndKeptLive() {
        for (int n = 1; n <= 12; n++) {
            member(n);
        }
        // Slot 3 now belongs to this device; the lobby keeps it as its own and does not list it.
        db.child("lookingforcounterparty/mem/3/s").setValue(DEVICE);  // this device's, from an earlier visit
        // Rewriting member 7 without an online mark leaves that member out.
        member(7, "dev7", false, "user7@mail.org", 700);  // no online mark
        openLobby(0);
        assertEquals(View.GONE, lobby.findViewById(R.id.nobodyinclubmessage).getVisibility());
        assertEquals(DEVICE, read("lookingforcounterparty/mem/3/s"));
        // Twelve members minus this device's slot 3 and offline member 7 leaves ten rows.
        assertEquals(10, list().getAdapter().getItemCount());
        View first = row(0);
        assertEquals("user1", text(first, R.id.usernameoremail));
        // The e-mail is shown masked, and the device name comes from the du record.
        assertEquals("E-mail: uxxrx@xaxx.xxg\nDevice: Phone1", text(first, R.id.userwaitingsince));
        assertEquals("[user1, user2, user4, user5, user6, user8, user9, user10, user11, user12]", shown());

        db.child("lookingforcounterparty/mem/5").removeValue();  // user5 leaves the lobby
        idle();
        // A removed entry drops out of the live list with no reload.
        assertEquals(9, list().getAdapter().getItemCount());
        db.child("lookingforcounterparty/mem/6/o").removeValue();  // user6's connection drops
        member(13);  // user13 comes
        // The newcomer's time is set by the server, and the list still takes it.
        db.child("lookingforcounterparty/mem/13/t").setValue(ServerValue.TIMESTAMP);
        idle();
        // user6 has lost the online mark and is gone; user13 is added at the end.
        assertEquals("[user1, user2, user4, user8, user9, user10, user11, user12, user13]", shown());
    }

    private String shown() {
        String[] shown = new String[list().getAdapter().getItemCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = text(row(i), R.id.usernameoremail);
        }
        return Arrays.toString(shown);
    }

    @Test
    public void aDeviceWhoseRecordsHaveNoTimeIsPassedOver() {
        member(1);
        member(2);
        // dev1's record for uid1 loses its time, and a second record with no time is added under
        // the same device; user1 is passed over.
        db.child("du/dev1/uid1/t").removeValue();
        db.child("du/dev1/uid9/n").setValue("Phone9");
        openLobby(0);
        assertEquals("[user2]", shown());
    }

    @Test
    public void rowsShowStarsByRatingAndMaskedEmail() {
        // Ratings on both sides of each multiple of 200, and e-mails that are empty, null, short
        // or have no "@".
        int[] ratings = {0, 1, 201, 401, 601, 801, 900, 1000};
        String[] emails = {"abcdef@gh", "", null, "a@b", "ab", "abcd", "x@y.z", "q"};
        for (int n = 1; n <= ratings.length; n++) {
            member(n, "dev" + n, true, emails[n - 1], ratings[n - 1]);
        }
        openLobby(0);
        // Expected stars for each rating: 0 gives none, and 801 and above all give five.
        int[] stars = {0, 1, 2, 3, 4, 5, 5, 5};
        // Expected masks in the same order; an empty or null address shows as empty.
        String[] masks = {"axxdxx@gx", "", "", "a@x", "ax", "axxd", "x@xxz", "q"};
        for (int i = 0; i < ratings.length; i++) {
            View row = row(i);
            assertEquals("rating " + ratings[i], stars[i], stars(row));
            assertEquals("E-mail: " + masks[i] + "\nDevice: Phone" + (i + 1), text(row, R.id.userwaitingsince));
        }
    }

    @Test
    public void inviteWritesInvitationAndTellsSentOrFailed() {
        member(1);
        openLobby(0);
        row(0).findViewById(R.id.lookinguserselect).performClick();
        idle();
        // The invitation goes under the invitee's device, then this device, with the inviter's uid
        // and a numeric time.
        assertEquals(uid, read("counterparties/dev1/" + DEVICE + "/f"));
        assertTrue(read("counterparties/dev1/" + DEVICE + "/t") instanceof Long);
        assertEquals(lobby.getString(R.string.yourinvitesent) + " user1", dialogText());

        db.child("counterparties").removeValue();
        // Writes under "counterparties" now fail, so the next invitation cannot be stored.
        FirebaseDatabase.denyWrites("counterparties");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row(0).findViewById(R.id.lookinguserselect).performClick();
        idle();
        assertNull(read("counterparties"));
        // A failed write leaves nothing behind and reports the failure with the member's name.
        assertEquals(lobby.getString(R.string.yourinvitefailed) + " user1", dialogText());
    }

    /** Members n invite this device together, as their lobbies write it. */
    private void invitedBy(int... members) {
        Map<String, Object> invitations = new HashMap<>();
        for (int n : members) {
            Map<String, Object> invitation = new HashMap<>();
            invitation.put("f", "uid" + n);
            invitation.put("t", System.currentTimeMillis());
            invitations.put("dev" + n, invitation);
        }
        // One update, so the lobby sees every invitation in the same change.
        db.child("counterparties/" + DEVICE).updateChildren(invitations);
        idle();
    }

    @Test
    public void invitationCreatesBoardForBothDevicesAndOpensIt() {
        member(1);
        openLobby(0);
        invitedBy(1);
        String session = boardOpened();
        // Both this device's record and the inviter's point at the new session.
        assertEquals(session, deviceSession());
        assertEquals(session, read("du/dev1/uid1/s"));
        // The handled invitations are removed.
        assertNull(read("counterparties/" + DEVICE));
        String path = "sessions/" + session + "/";
        assertEquals(DEVICE, read(path + "p/i"));
        assertEquals(uid, read(path + "p/e"));
        assertEquals("dev1", read(path + "o/i"));
        assertEquals("uid1", read(path + "o/e"));
        // The inviter's side gets a new-game message naming this member.
        assertEquals("{\"u\":\"me\",\"r\":1}", read(path + "o/m"));
        assertEquals("", read(path + "p/m"));  // the member who accepted gets no "New game with me"
        assertEquals("dev1", read(path + "c"));  // this member prefers black: the inviter plays white
        assertEquals(-1L, read(path + "s"));
        assertNotNull(read(path + "b"));
    }

    @Test
    public void twoInvitationsAtOnceMakeOneBoard() {
        member(1);
        member(2);
        openLobby(0);
        invitedBy(1, 2);
        String session = boardOpened();
        assertEquals(session, deviceSession());
        // Two invitations at once still produce exactly one session.
        assertEquals(Collections.singleton(session), ((Map<?, ?>) read("sessions")).keySet());
        assertNull(read("counterparties/" + DEVICE));
    }

    @Test
    public void photoOpensMembersProfile() {
        member(1);
        openLobby(0);
        row(0).findViewById(R.id.lookinguserphoto).performClick();
        Activity profile = follow(lobby);
        // Tapping the photo opens the profile screen, which shows user1's stored counts, rating
        // and join date.
        assertEquals(ViewUserProfileActivity.class, profile.getClass());
        View screen = profile.getWindow().getDecorView();
        assertEquals("user1", text(screen, R.id.profileusername));
        assertEquals("Games won: 1", text(screen, R.id.profilewinscount));
        assertEquals("Games lost: 2", text(screen, R.id.profileloosecount));
        assertEquals("Rating: 100", text(screen, R.id.profilerate));
        assertEquals("Member since " + DateFormat.getDateFormat(profile).format(new Date(0)),
                text(screen, R.id.profilemembersince));
    }

    @Test
    public void notifyPostsToTheClubStampsDeviceAndSubscribesAtMostHalfHourly() {
        FirebaseMessaging.reset();
        openLobby(0);
        lobby.findViewById(R.id.notifyclubmembers).performClick();
        idle();
        // The first notify confirms with a dialog, posts a tweet with this member's id, and stamps
        // "c" and "l".
        assertEquals(lobby.getString(R.string.yournotificationsend), dialogText());
        assertEquals(Arrays.asList(lobby.getString(R.string.tweetnotification) + " me..."), StatusesService.postedTexts());
        Long notified = (Long) read("p/" + DEVICE + "/c");
        assertNotNull(notified);
        assertTrue((Long) read("p/" + DEVICE + "/l") >= notified);
        // It also subscribes to the "draughts" topic.
        assertTrue(FirebaseMessaging.subscribedTopics().contains("draughts"));

        // A last stamp a quarter hour ago is inside the half hour.
        long recent = System.currentTimeMillis() - HOUR / 4;
        db.child("p/" + DEVICE + "/l").setValue(recent);
        FirebaseMessaging.reset();
        lobby.findViewById(R.id.notifyclubmembers).performClick();
        idle();
        assertEquals(recent, read("p/" + DEVICE + "/l"));
        // Neither the stamp nor the topic changes this time, though a tweet is still posted, as
        // the count of three shows.
        assertTrue(FirebaseMessaging.subscribedTopics().isEmpty());

        // An hour-old stamp lets the next tap refresh "l" and subscribe again.
        db.child("p/" + DEVICE + "/l").setValue(System.currentTimeMillis() - HOUR);
        lobby.findViewById(R.id.notifyclubmembers).performClick();
        idle();
        assertTrue((Long) read("p/" + DEVICE + "/l") >= (Long) read("p/" + DEVICE + "/c"));
        assertTrue(FirebaseMessaging.subscribedTopics().contains("draughts"));

        AppState.getInstance().setUserProfile(null);  // no member loaded: the tap does nothing
        lobby.findViewById(R.id.notifyclubmembers).performClick();
        idle();
        // Three tweets from the three earlier taps; the tap with no profile adds none.
        assertEquals(3, StatusesService.postedTexts().size());
    }

    @Test
    public void playWithAndroidFromButtonAndMenu() {
        openLobby(0);
        lobby.findViewById(R.id.playwithandroidbutton).performClick();
        idle();
        String session = boardOpened();
        assertEquals(session, deviceSession());
        assertEquals("r", read("sessions/" + session + "/o/i"));
        // Against the computer this device moves first, and no device record is made for "r".
        assertEquals(DEVICE, read("sessions/" + session + "/c"));
        assertNull(read("du/r"));

        // Clears this device's session pointer before the second lobby is built from the menu.
        db.child("du/" + DEVICE + "/" + uid + "/s").removeValue();
        lobby = Robolectric.buildActivity(SelectCounterParty.class).setup().get();
        idle();
        shadowOf(lobby).clickMenuItem(R.id.playwithandroid);
        idle();
        String second = boardOpened();
        assertEquals("r", read("sessions/" + second + "/o/i"));
    }

    private void session(String id, int state, String pDevice, String pUid, String oDevice, String oUid, long time) {
        Map<String, Object> s = new HashMap<>();
        // Slash paths in one update write nested side fields and leave the other children alone.
        s.put("s", state);
        s.put("p/i", pDevice);
        s.put("p/e", pUid);
        s.put("p/d", time);
        s.put("o/i", oDevice);
        s.put("o/e", oUid);
        s.put("o/d", time);
        db.child("sessions/" + id).updateChildren(s);
    }

    @Test
    public void restoreListsOwnUnfinishedSessionsAndOpensThePickedOne() {
        member(1);
        member(2);
        openLobby(0);
        session("sA", 0, DEVICE, uid, "dev1", "uid1", 0L);
        session("sB", 1, "dev2", "uid2", DEVICE, uid, 0L);
        session("sC", 0, DEVICE, uid, "r", "r", 0L);
        // State 3 marks a deleted session.
        session("sD", 3, DEVICE, uid, "dev1", "uid1", 0L);  // deleted
        session("sE", 0, "dev1", "uid1", "dev2", "uid2", 0L);  // others' game
        session("sF", 0, DEVICE, uid, "dev9", "uid9", 0L);  // the partner's account is gone
        shadowOf(lobby).clickMenuItem(R.id.restoreboard);
        idle();
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // sA, sB, sC and sF are listed; the deleted sD and the session between two other members
        // are left out.
        assertEquals(4, rows.getAdapter().getCount());
        StringBuilder partners = new StringBuilder();
        String date = DateFormat.getDateFormat(lobby).format(new Date(0));
        for (int i = 0; i < 4; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            partners.append(text(row, R.id.usernameoremail)).append(';');
            assertEquals("Played on " + date, text(row, R.id.userwaitingsince));
        }
        // The computer's game is named "Android", and a partner with no account gets an empty
        // name. Row 2 is sB, the session in which this member is the "o" side.
        assertEquals("Game with Android;Game with user1;Game with user2;Game with ;", partners.toString());
        rows.getAdapter().getView(2, null, rows).findViewById(R.id.lookinguserselect).performClick();
        idle();
        // Picking a row points this device at that session and opens its board.
        assertEquals("sB", deviceSession());
        assertEquals("sB", boardOpened());
    }

    @Test
    public void restoreSaysNoneFound() {
        openLobby(0);
        shadowOf(lobby).clickMenuItem(R.id.restoreboard);
        idle();
        assertEquals(lobby.getString(R.string.nosavedsessionsfound), dialogText());

        // A session between two other members still counts as none found.
        session("sE", 0, "dev1", "uid1", "dev2", "uid2", 0L);
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(lobby).clickMenuItem(R.id.restoreboard);
        idle();
        assertEquals(lobby.getString(R.string.nosavedsessionsfound), dialogText());
    }

    @Test
    public void logoutRemovesDeviceRecordAndReturnsToLogin() {
        openLobby(0);
        assertNotNull(read("lookingforcounterparty/mem/1"));
        shadowOf(lobby).clickMenuItem(R.id.logout);
        idle();
        // Logout deletes this device's whole du record and the lobby entries, and signs the member
        // out.
        assertNull(read("du/" + DEVICE));
        assertNull(read("lookingforcounterparty/mem"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Activity login = follow(lobby);
        assertEquals(LoginActivity.class, login.getClass());
    }

    /** Opens settings from the menu and enters a new user id in the user id field. */
    private EditTextPreference changeUserId(String userid) {
        shadowOf(lobby).clickMenuItem(R.id.about);
        Activity settings = follow(lobby);
        assertEquals(SettingsActivity.class, settings.getClass());
        // The settings screen's first preference is the user id field, which shows the current id
        // as its text and summary.
        ListView prefs = settings.getFragmentManager().findFragmentById(android.R.id.content).getView()
                .findViewById(android.R.id.list);
        EditTextPreference field = (EditTextPreference) prefs.getAdapter().getItem(0);
        assertEquals("me", field.getText());
        assertEquals("me", field.getSummary());
        prefs.performItemClick(prefs.getAdapter().getView(0, null, prefs), 0, 0);
        idle();
        field.getEditText().setText(userid);
        ((android.app.AlertDialog) field.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return field;
    }

    @Test
    public void settingsWritesChangedUserIdWhenRenameAllowed() {
        openLobby(1);
        EditTextPreference field = changeUserId("newme");
        assertEquals("newme", read("accounts/" + uid + "/userid"));
        // With rename allowed, the account and the field both take the new id.
        assertEquals("newme", field.getText());
    }

    @Test
    public void settingsKeepsUserIdWhenRenameNotAllowed() {
        openLobby(0);
        EditTextPreference field = changeUserId("newme");
        assertEquals("me", read("accounts/" + uid + "/userid"));
        // With rename not allowed, both keep "me".
        assertEquals("me", field.getText());
    }

}
