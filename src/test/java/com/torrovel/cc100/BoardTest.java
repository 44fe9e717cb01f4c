/*
 * Drives the board screen of a two-device game through a local database. game() signs alice in on
 * dev1 and writes both accounts, both device records and session s1, then opens BoardActivity on
 * that session. The tests act on the screen, by touch or through the MoveEngine behind CheckView,
 * or they write what bob's device would write. Background writes are awaited by polling the
 * database, and then the headers, icons, dialogs, the stored session and the win/loss counts are
 * checked. Most helpers read the fields a and uid, so game() must run before them.
 */
package com.torrovel.cc100;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.torrovel.cc100.matching.MoveEngine;
import com.torrovel.cc100.model.Board;
import com.torrovel.cc100.model.Cell;
import com.torrovel.cc100.model.ChallengeRequest;
import com.torrovel.cc100.state.AppState;
import com.torrovel.cc100.utilities.DeviceUtils;
import com.torrovel.cc100.view.BoardPanel;
import com.torrovel.cc100.view.CheckView;
import com.twitter.sdk.android.core.services.StatusesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game between devices on BoardActivity: this device is dev1 (alice), the partner
 * dev2 (bob, uid u2) or the computer "r"; the partner's writes are made into the database as its
 * device makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardTest extends AppTest {
    /**
     * ME and HIM are the device ids of alice's and bob's phones, HIS is bob's account uid and S is
     * the session both devices start in. The session's turn field "c" holds a device id, which is
     * why the asserts compare it with ME or HIM.
     */
    static final String ME = "dev1", HIM = "dev2", HIS = "u2", S = "s1";
    /**
     * Bob's recorded last-move time, fixed in the past. A move made here must write a later time
     * than this, and the chat row must show exactly this stamp.
     */
    static final long HIS_TIME = 1500000000000L;
    /**
     * uid is alice's account uid and is known only after game() signs her up. mine is the key of
     * this device's side in the session record, "p" or "o"; game() puts the partner under the
     * other key.
     */
    String uid, mine = "p";
    BoardActivity a;
    ActivityController<BoardActivity> screen;

    /** Runs the looper while the app's background tasks work, until the condition holds. */
    void await(BooleanSupplier cond) throws InterruptedException {
        // At most 6000 rounds of idle plus a 10 ms sleep, about a minute, so a task that never
        // finishes fails with "timed out" instead of hanging. The sleep gives worker threads time
        // to run between looper drains.
        for (int i = 0; i < 6000 && !cond.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    /**
     * Pairs alternating key and value arguments. A key that is not a String makes the cast throw,
     * an odd count throws on the missing value, and a repeated key keeps its last value. A null
     * value is kept and used below to delete a child.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The opening position, or an empty board when opening is false, with the given row, column, piece changes. */
    static Board board(boolean opening, int... rowColType) {
        Board b = new Board();
        if (opening) b.initNew();
        // Each triple sets field[row][col] to a piece byte. For example board(true, 4, 6, 0, 3, 6,
        // 1) empties 4,6 and puts piece 1 on 3,6, which is the opening after one white move. An
        // index outside the field throws.
        for (int i = 0; i < rowColType.length; i += 3) b.getField()[rowColType[i]][rowColType[i + 1]] = (byte) rowColType[i + 2];
        return b;
    }

    /** Signs alice in on dev1 and stores both accounts, both device records and session s1. */
    void game(String partner, Board b, String turn, boolean white, long myTime, List<String> route) {
        // The device id is stored before the activity starts, so the screen finds itself as dev1
        // in the du records and in its side's "i".
        RuntimeEnvironment.getApplication().getSharedPreferences("cc100", Context.MODE_PRIVATE).edit().putString("deviceid", ME).commit();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("alice@x.org", "secret1");
        // Lets the sign-up task finish; getCurrentUser is read right after.
        idle();
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The computer's side uses "r" as its uid too, and no account is written for it.
        String pUid = partner.equals("r") ? "r" : HIS;
        write("accounts/" + uid, map("userid", "alice", "fbid", uid, "tc", true, "tw", 3, "tl", 1));
        write("accounts/" + HIS, map("userid", "bob", "fbid", HIS, "tc", true, "tw", 5, "tl", 2));
        write("du/" + ME + "/" + uid + "/s", S);
        // Only bob's device record carries the online mark "o"; the first test removes it to turn
        // his light red.
        write("du/" + HIM + "/" + HIS, map("s", S, "o", 1L));
        // Session fields: b packed board, c device to move, d chat channel, s state, w share key,
        // l route of the last move. State is -1 when there is no route and 0 when there is one.
        // Each side holds i device, e uid, c plays white, d time of last move, m message.
        write("sessions/" + S, map("b", b.pack(), "c", turn, "d", "chan1", "s", route == null ? -1 : 0, "w", "", "l", route,
                mine, map("i", ME, "e", uid, "c", white, "d", myTime, "m", ""),
                mine.equals("p") ? "o" : "p", map("i", partner, "e", pUid, "c", !white, "d", HIS_TIME, "m", "")));
        // The session key reaches the screen only through the "skey" extra.
        screen = Robolectric.buildActivity(BoardActivity.class, new Intent(RuntimeEnvironment.getApplication(), BoardActivity.class)
                .putExtra("skey", S)).setup();
        a = screen.get();
        idle();
    }

    /**
     * Opening position, no last move, this side moved at 1000 ms.
     */
    void game(String partner, String turn, boolean white) {
        game(partner, board(true), turn, white, 1000L, null);
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    MoveEngine engine() {
        return ((CheckView) a.findViewById(R.id.checkview)).getBoardAdapter();
    }

    /** Picks a piece and its target as CheckView hands the touched squares to MoveEngine. */
    void move(int r1, int c1, int r2, int c2) {
        // Turns row and column into the engine's coordinates: column minus row plus 5, and column
        // plus row minus 4. move(4,6,3,6) selects start (7,6) and end (8,5). Both selections must
        // be accepted, so a move the engine refuses fails at this point.
        assertTrue(engine().selectStart(c1 - r1 + 5, c1 + r1 - 4));
        assertTrue(engine().selectEnd(c2 - r2 + 5, c2 + r2 - 4));
    }

    int icon(int id) {
        // Gives the resource id the drawable was built from, so it can be compared with R.drawable
        // ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one was dismissed.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    String str(int id) {
        return a.getString(id);
    }

    @Test
    public void showsTheGameFromTheSessionRecord() {
        // Bob, playing white, has made the opening move from 4,6 to 3,6; alice plays black and has
        // the turn.
        game(HIM, board(true, 4, 6, 0, 3, 6, 1), ME, false, 1000L, Arrays.asList("461", "361"));
        assertEquals(str(R.string.yourturn), text(R.id.boardheader));
        assertEquals("alice", text(R.id.boardusernameparty));
        assertEquals("bob", text(R.id.boardopponentusername));
        assertEquals(str(R.string.colorblack), text(R.id.boardcolorparty));
        assertEquals(str(R.string.colorwhite), text(R.id.boardopponentcolor));
        assertEquals(str(R.string.movedon) + " " + DeviceUtils.formatTime(a, 1000L), text(R.id.boardusernamepartytimeofmove));
        assertEquals(str(R.string.movedon) + " " + DeviceUtils.formatTime(a, HIS_TIME), text(R.id.boardopponentimeofmove));
        assertEquals(R.drawable.online_status_green, icon(R.id.onlinestatusparty));
        assertEquals(R.drawable.online_status_green, icon(R.id.onlinestatusopponent));
        // Deleting bob's online mark is enough to change his light, with no reload of the screen.
        write("du/" + HIM + "/" + HIS + "/o", null);
        assertEquals(R.drawable.online_status_red, icon(R.id.onlinestatusopponent));
        // The last move is shown as move 0, selected, with the route written in "l".
        assertEquals(0, engine().getSelectedIndex());
        List<Cell> last = engine().getMoves().get(0).getRouteToTarget();
        assertEquals("461 361", last.get(0).pack() + " " + last.get(1).pack());
        assertEquals(1, engine().getCurrentBoard().getField()[3][6]);
    }

    @Test
    public void myMoveIsWrittenAndThePartnersMoveRedrawn() throws Exception {
        game(HIM, ME, true);
        move(4, 6, 3, 6);
        // The move is written in the background, so this waits until the turn field names bob's
        // device.
        await(() -> HIM.equals(read("sessions/s1/c")));
        assertEquals(board(true, 4, 6, 0, 3, 6, 1).pack().toString(), read("sessions/s1/b").toString());
        assertEquals(Arrays.asList("461", "361"), read("sessions/s1/l"));
        // The state goes from -1 to 0 with the first move.
        assertEquals(0L, read("sessions/s1/s"));
        assertTrue((Long) read("sessions/s1/p/d") > HIS_TIME);
        assertEquals(str(R.string.waitingoncp), text(R.id.boardheader));
        // bob answers from dev2: the board, his route, the turn back and his time
        FirebaseDatabase.getInstance().getReference("sessions/s1").updateChildren(map(
                "b", board(true, 4, 6, 0, 3, 6, 1, 3, 4, 0, 4, 4, 4).pack(), "l", Arrays.asList("344", "444"),
                "c", ME, "o/d", 5000L));
        // Lets the session listener apply bob's update before the screen is read.
        idle();
        assertEquals(str(R.string.yourturn), text(R.id.boardheader));
        assertEquals(4, engine().getCurrentBoard().getField()[4][4]);
        assertEquals(0, engine().getCurrentBoard().getField()[3][4]);
        // Bob's route becomes the selected move: its first cell packs as "344".
        assertEquals("344", engine().getMoves().get(engine().getSelectedIndex()).getRouteToTarget().get(0).pack());
    }

    @Test
    public void theComputerAnswersAndTheTurnComesBack() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // AsyncTasks are queued in held instead of run, so the "thinking" header and the blue
        // computer light can be seen before the computer answers.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        game("r", "r", false);
        assertEquals(str(R.string.computerthinking), text(R.id.boardheader));
        assertEquals(R.drawable.online_status_blue, icon(R.id.onlinestatusopponent));
        assertEquals(str(R.string.androidplayer), text(R.id.boardopponentusername));
        ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(r).start());
        // Later tasks run on their own threads, and the held ones are released the same way.
        for (Runnable r : held) new Thread(r).start();
        await(() -> ME.equals(read("sessions/s1/c")));
        // The computer's answer is a route of at least a start and an end cell on a changed board.
        assertTrue(((List<?>) read("sessions/s1/l")).size() >= 2);
        assertNotEquals(board(true).pack().toString(), read("sessions/s1/b").toString());
        assertEquals(str(R.string.yourturn), text(R.id.boardheader));
    }

    @Test
    public void takingTheLastPieceWinsAndCountsTheResult() throws Exception {
        // Empty board with alice's white piece 1 on 5,5 and bob's only piece, a 4, on 4,5 just in
        // front of it.
        game(HIM, board(false, 5, 5, 1, 4, 5, 4), ME, true, 1000L, null);
        // The jump from 5,5 to 3,5 passes over 4,5 and takes bob's last piece.
        move(5, 5, 3, 5);
        // State 2 is the finished game; the wait covers the background write.
        await(() -> Long.valueOf(2).equals(read("sessions/s1/s")));
        assertEquals(str(R.string.youwon), ChallengeRequest.getSessionMessage(a, (String) read("sessions/s1/p/m")));
        assertEquals(str(R.string.youlost), ChallengeRequest.getSessionMessage(a, (String) read("sessions/s1/o/m")));
        // Alice's wins go from 3 to 4 and bob's losses from 2 to 3, while alice's losses stay at
        // 1.
        await(() -> Long.valueOf(4).equals(read("accounts/" + uid + "/tw")));
        assertEquals(3L, read("accounts/" + HIS + "/tl"));
        assertEquals(1L, read("accounts/" + uid + "/tl"));
        // Each finished game is stored under a generated key in "h"; only one game has ended, so
        // the first value is this one.
        Map<?, ?> h = (Map<?, ?>) ((Map<?, ?>) read("h")).values().iterator().next();
        assertEquals(uid, h.get("w"));
        assertEquals(HIS, h.get("l"));
        assertEquals(str(R.string.youwon), text(R.id.boardheader));
        assertEquals(str(R.string.youwon), dialogText());
    }

    @Test
    public void noLegalMoveLeftLosesTheGame() throws Exception {
        // Alice's single white piece on 4,4 has bob's pieces two deep above it and to its left.
        // The game ends with her loss as soon as the screen opens, with no touch at all.
        game(HIM, board(false, 4, 4, 1, 3, 4, 4, 2, 4, 4, 4, 3, 4, 4, 2, 4), ME, true, 1000L, null);
        await(() -> Long.valueOf(2).equals(read("sessions/s1/s")));
        assertEquals(str(R.string.youlost), ChallengeRequest.getSessionMessage(a, (String) read("sessions/s1/p/m")));
        assertEquals(str(R.string.youwon), ChallengeRequest.getSessionMessage(a, (String) read("sessions/s1/o/m")));
        // This time bob's wins go from 5 to 6 and alice's losses from 1 to 2.
        await(() -> Long.valueOf(6).equals(read("accounts/" + HIS + "/tw")));
        assertEquals(2L, read("accounts/" + uid + "/tl"));
        Map<?, ?> h = (Map<?, ?>) ((Map<?, ?>) read("h")).values().iterator().next();
        assertEquals(HIS, h.get("w"));
        assertEquals(uid, h.get("l"));
        assertEquals(str(R.string.youlost), text(R.id.boardheader));
    }

    @Test
    public void blackTakingTheLastWhitePieceWins() throws Exception {
        // Black piece 4 on 4,4 against white's only piece on 5,4; alice plays black and jumps to
        // 6,4.
        game(HIM, board(false, 4, 4, 4, 5, 4, 1), ME, false, 1000L, null);
        move(4, 4, 6, 4);
        await(() -> Long.valueOf(2).equals(read("sessions/s1/s")));
        assertEquals(str(R.string.youwon), ChallengeRequest.getSessionMessage(a, (String) read("sessions/s1/p/m")));
        await(() -> Long.valueOf(4).equals(read("accounts/" + uid + "/tw")));
        assertEquals(3L, read("accounts/" + HIS + "/tl"));
    }

    @Test
    public void theColourButtonsStartANewGameOrSayThePartnerIsGone() {
        game(HIM, ME, true);
        // Bob's device now points at another session, so he is no longer in this game.
        write("du/" + HIM + "/" + HIS + "/s", "other");
        a.findViewById(R.id.boardbuttonwhite).performClick();
        idle();
        assertEquals(str(R.string.youpartnergone), dialogText());
        // The refused new game leaves this device's pointer on s1.
        assertEquals(S, read("du/" + ME + "/" + uid + "/s"));
        write("du/" + HIM + "/" + HIS + "/s", S);
        // Picking black with bob still in s1 starts a new game.
        a.findViewById(R.id.boardbuttonblack).performClick();
        idle();
        String s2 = (String) read("du/" + ME + "/" + uid + "/s");
        assertNotEquals(S, s2);
        // Both device records now point at the new session.
        assertEquals(s2, read("du/" + HIM + "/" + HIS + "/s"));
        // The old session is marked deleted with state 3.
        assertEquals(3L, read("sessions/s1/s"));
        assertEquals(false, read("sessions/" + s2 + "/p/c"));
        // Alice picked black, so the first turn goes to bob's device.
        assertEquals(HIM, read("sessions/" + s2 + "/c"));
        assertEquals("chan1", read("sessions/" + s2 + "/d"));
        // Bob's side gets alice's new-game request; the chat channel "chan1" carries over.
        assertEquals("{\"u\":\"alice\",\"r\":1}", read("sessions/" + s2 + "/o/m"));
        // This device does not show the new-game notice that its own request raises.
        assertNotEquals(str(R.string.newgamewith) + " alice", dialogText());
        assertEquals(str(R.string.colorblack), text(R.id.boardcolorparty));
        assertEquals(str(R.string.waitingoncp), text(R.id.boardheader));
    }

    @Test
    public void theLobbyButtonLeavesTheGame() {
        game(HIM, ME, true);
        a.findViewById(R.id.boardbuttonselectcp).performClick();
        idle();
        // Leaving empties this device's session pointer instead of deleting it.
        assertEquals("", read("du/" + ME + "/" + uid + "/s"));
        assertEquals(SelectCounterParty.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /** What bob's device writes when he starts a new game: the session, both device records, then the old one marked deleted. */
    void bobStartsANewGame(String old, String id, long time, boolean bobWhite) {
        // The same request shape alice's device writes under "o/m" when it starts a game.
        String req = "{\"u\":\"bob\",\"r\":1}";
        // One update writes the new session and both device pointers together, so no listener sees
        // one of them without the others.
        FirebaseDatabase.getInstance().getReference().updateChildren(map("sessions/" + id, map("b", board(true).pack(),
                "c", bobWhite ? HIM : ME, "d", "chan1", "s", -1, "w", "", "p", map("i", HIM, "e", HIS, "c", bobWhite, "d", time, "m", ""),
                "o", map("i", ME, "e", uid, "c", !bobWhite, "d", time, "m", req)),
                "du/" + HIM + "/" + HIS + "/s", id, "du/" + ME + "/" + uid + "/s", id));
        idle();
        // The old session is marked deleted only after the switch has been applied.
        write("sessions/" + old + "/s", 3);
    }

    @Test
    public void aSessionSwitchedOrDeletedIsFollowed() {
        game(HIM, ME, true);
        // Bob plays white in s2, so alice becomes black and waits.
        bobStartsANewGame(S, "s2", 3000L, true);
        assertEquals(str(R.string.newgamewith) + " bob", dialogText());
        assertEquals(str(R.string.colorblack), text(R.id.boardcolorparty));
        assertEquals(str(R.string.waitingoncp), text(R.id.boardheader));
        // while the screen is away bob starts another one: on return the deleted s2 leads to s3
        screen.pause();
        // s3 has bob as black. It is written while the screen is paused, so on resume the screen
        // reaches it only through the deleted s2 and the device record.
        bobStartsANewGame("s2", "s3", 4000L, false);
        screen.resume();
        idle();
        assertEquals(str(R.string.colorwhite), text(R.id.boardcolorparty));
        assertEquals(str(R.string.yourturn), text(R.id.boardheader));
    }

    @Test
    public void theShareButtonPutsTheGameOnAirAndTakesItOff() {
        game(HIM, board(true, 4, 6, 0, 3, 6, 1), ME, false, 1000L, Arrays.asList("461", "361"));
        TextView share = (TextView) a.findViewById(R.id.boardbuttonshare);
        // By move()'s formula, start (6,3) is row 3 column 4: one of alice's pieces is picked
        // before sharing.
        assertTrue(engine().selectStart(4 - 3 + 5, 4 + 3 - 4));  // a piece picked
        String prompt = text(R.id.boardheader);
        share.performClick();
        idle();
        assertEquals(prompt, text(R.id.boardheader));  // the game itself did not change: not redrawn
        // "w" holds the key of the on-air record under "a".
        String key = (String) read("sessions/s1/w");
        Map<?, ?> air = (Map<?, ?>) read("a/" + key);
        assertEquals(board(true, 4, 6, 0, 3, 6, 1).pack().toString(), air.get("b").toString());
        assertEquals(Arrays.asList("461", "361"), air.get("l"));
        // "w" in the air record is the white player, here bob, and "x" is the black player, here
        // alice.
        assertEquals("bob", ((Map<?, ?>) air.get("w")).get("n"));
        assertEquals("alice", ((Map<?, ?>) air.get("x")).get("n"));
        assertEquals(str(R.string.onairmess1), dialogText());
        // The posted tweet is checked word for word: a fixed prefix, the link to the air key, and
        // a second message.
        assertEquals(Arrays.asList("ali" + str(R.string.tweetmess1) + " https://game-host.example/air/" + key + " "
                + str(R.string.tweetmess2)), StatusesService.postedTexts());
        assertEquals(str(R.string.wwwstopshare), share.getText().toString());
        share.performClick();
        idle();
        // Stopping the share empties "w" and deletes the air record, and the button label switches
        // back.
        assertEquals("", read("sessions/s1/w"));
        assertNull(read("a/" + key));
        assertEquals(str(R.string.wwwshare), share.getText().toString());
    }

    @Test
    public void chatSendsTrimmedTextAndAnIncomingMessageOpensThePane() throws Exception {
        game(HIM, ME, true);
        EditText input = (EditText) a.findViewById(R.id.input4Board);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.chtlist);
        BoardPanel panel = (BoardPanel) a.findViewById(R.id.boardframe);
        // Whitespace only: nothing is sent, as the later null check on c/chan1 shows.
        input.setText("   ");
        a.findViewById(R.id.send2Board).performClick();
        // Sets AppState's private chatStatus by reflection. While it is 1, a send leaves the text
        // in the box and writes nothing.
        Field status = AppState.class.getDeclaredField("chatStatus");
        status.setAccessible(true);
        status.set(AppState.getInstance(), 1);
        input.setText("hello");
        a.findViewById(R.id.send2Board).performClick();
        idle();
        assertNull(read("c/chan1"));
        assertEquals("hello", input.getText().toString());
        status.set(AppState.getInstance(), 0);
        input.setText("  hello bob ");
        a.findViewById(R.id.send2Board).performClick();
        idle();
        // The trimmed text is stored with the sender's device id and a numeric time under a
        // generated key.
        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) read("c/chan1")).values().iterator().next();
        assertEquals("hello bob", sent.get("m"));
        assertEquals(ME, sent.get("i"));
        assertTrue(sent.get("t") instanceof Long);
        assertEquals("", input.getText().toString());
        assertEquals(1, list.getAdapter().getItemCount());
        // An outgoing message adds a row but leaves the pane closed.
        assertFalse(panel.isOpen());
        // Bob's message arrives the way his device would write it, under its own key.
        write("c/chan1/-zzz", map("i", HIM, "m", "hi alice", "t", HIS_TIME));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the pane slides open
        // Steps the panel's scroll to the end of the slide before isOpen is read.
        panel.computeScroll();
        assertEquals(2, list.getAdapter().getItemCount());
        list.measure(0, 0);
        // Measuring and laying out the list makes the RecyclerView create its child rows; without
        // this getChildAt would have nothing to return.
        list.layout(0, 0, 300, 600);
        assertEquals("hello bob", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        // Own rows are labelled with the "you" string and partner rows with the partner label plus
        // the message time.
        assertTrue(((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString().startsWith(str(R.string.chatyou)));
        assertEquals("hi alice", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        assertEquals(str(R.string.chatpartner) + " " + DeviceUtils.formatTime(a, HIS_TIME),
                ((TextView) list.getChildAt(1).findViewById(android.R.id.text2)).getText().toString());
        assertTrue(panel.isOpen());
    }

    @Test
    public void aMoveTimeBeyondTheWindowMarksTheAppInactive() {
        // A last-move time two hours before server time is old enough to mark the app inactive.
        game(HIM, board(true), ME, true, AppState.getInstance().getServerTime() - 2 * 3600 * 1000L, null);
        assertFalse(AppState.getInstance().isActive());
    }

    @Test
    public void theTimeOutLooksAtThisDevicesOwnSide() {
        // Alice sits on the "o" side and the turn is bob's; the inactive mark still follows her
        // own side's time.
        mine = "o";
        game(HIM, board(true), HIM, false, AppState.getInstance().getServerTime() - 2 * 3600 * 1000L, null);
        assertFalse(AppState.getInstance().isActive());
    }
}
