/*
 * Base for the board screen fragments. It binds the shared player panels, buttons and header to
 * views, and writes game state and results to the Firebase Realtime Database. A finished move goes
 * to runResultTask, which runs MoveResultTask off the main thread to turn the board into a
 * SessionData. That result comes back on the main thread to updateSession, which writes the
 * session and the linked board entry and, when the game is decided, both players' win and loss
 * counters and a history record. SessionUpdateTask builds the same kind of SessionData with a
 * different loss test and hands it to a caller's callback instead. Shared state lives in the
 * AppState singleton, chiefly the local color flag that updatePlayers sets and that the result
 * code and all text colors read.
 */
package com.torrovel.cc100;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.torrovel.cc100.logic.MoveCache;
import com.torrovel.cc100.model.Board;
import com.torrovel.cc100.model.BoardRecord;
import com.torrovel.cc100.model.Cell;
import com.torrovel.cc100.model.ChallengeRequest;
import com.torrovel.cc100.model.GameOptions;
import com.torrovel.cc100.model.Request;
import com.torrovel.cc100.model.UserProfile;
import com.torrovel.cc100.utilities.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract, so only subclasses are created; database, auth, currentUser and the activity used for
 * view lookups are not declared here and are inherited from ClubFragment.
 */
public abstract class BaseFragment extends ClubFragment {

    /**
     * Collects every write into one map keyed by slash paths and sends it with a single
     * updateChildren call, so the session fields and the linked board entry are applied together
     * or not at all. The seat is decided by whether the record's P entry holds this device id. For
     * that seat the local JSON goes under p/m; otherwise the two JSON strings are swapped so each
     * stays with its seat. Score counters are touched only after this write succeeds.
     */
    protected void updateSession(final SessionData sessionData) {

        com.torrovel.cc100.state.AppState.getInstance().refresh();
        Map<String, Object> sessionUpdates = new HashMap<>();

        // A null board leaves the stored b value as it is, because the key is simply not put in
        // the map.
        if(sessionData.board != null) {
            sessionUpdates.put("sessions/" + sessionData.sessionId + "/b",
                    sessionData.board.pack());
        }

        sessionUpdates.put("sessions/" + sessionData.sessionId + "/c", sessionData.turnId);
        sessionUpdates.put("sessions/" + sessionData.sessionId + "/d", com.torrovel.cc100.state.AppState.getInstance().getChannelId());
        // packMoves returns an empty list for null moves, so this key is always present in the
        // map.
        sessionUpdates.put("sessions/" + sessionData.sessionId + "/l", packMoves(sessionData.moves));
        // resultCode is -1, 0 or 2 as set by the result tasks.
        sessionUpdates.put("sessions/" + sessionData.sessionId + "/s", sessionData.resultCode);

        BoardRecord bRec = com.torrovel.cc100.state.AppState.getInstance().getBoardRecord();

        if(bRec != null) {

            // When the record's C value is empty, o/d gets a server timestamp whatever the seat,
            // and for the P seat the color flag below is inverted.
            if(DeviceUtils.isEmpty(bRec.getC())) {
                sessionUpdates.put("sessions/" + sessionData.sessionId + "/o/d", ServerValue.TIMESTAMP);
            }

            // colorIsPlayer starts as the local color flag; it is what goes to a/<W>/y and what
            // picks w/d or x/d.
            boolean colorIsPlayer = com.torrovel.cc100.state.AppState.getInstance().isWhite();
            // A null P falls through to the else branch, so this device is then written as the O
            // seat.
            if(bRec.getP() != null &&
                    bRec.getP().getI().equals(getDeviceId())) {
                sessionUpdates.put("sessions/" + sessionData.sessionId + "/p/d", ServerValue.TIMESTAMP);
                sessionUpdates.put("sessions/" + sessionData.sessionId + "/p/m", sessionData.playerJson );
                sessionUpdates.put("sessions/" + sessionData.sessionId + "/o/m",sessionData.opponentJson);

                // Example: isWhite true, this device holds P and C is empty, so colorIsPlayer
                // becomes false and the move timestamp later goes to x/d.
                if (DeviceUtils.isEmpty(bRec.getC()))
                    colorIsPlayer = !com.torrovel.cc100.state.AppState.getInstance().isWhite();

            } else {
                // This may repeat the o/d key already put above; the map keeps a single entry, so
                // it is written once.
                sessionUpdates.put("sessions/" + sessionData.sessionId + "/o/d",ServerValue.TIMESTAMP);
                sessionUpdates.put("sessions/" + sessionData.sessionId + "/p/m", sessionData.opponentJson );
                sessionUpdates.put("sessions/" + sessionData.sessionId + "/o/m", sessionData.playerJson);
            }

            // The board is mirrored under a/ only when W is non-empty. This block packs
            // sessionData.board without a null check, so it expects a non-null board, as
            // runResultTask ensures on its path.
            if(bRec.getW() != null &&
                    !bRec.getW().isEmpty()) {

                sessionUpdates.put("a/" + bRec.getW() + "/b", sessionData.board.pack());
                sessionUpdates.put("a/" + bRec.getW() + "/y", colorIsPlayer);

                // The move list and the side's move timestamp are written only for a non-null
                // list, so null moves leave the earlier a/<W>/l in place.
                if(sessionData.moves != null) {

                    sessionUpdates.put("a/" + bRec.getW() + "/l",
                            packMoves(sessionData.moves));
                    sessionUpdates.put("a/" + bRec.getW() +
                            (colorIsPlayer?"/w/d":"/x/d"), ServerValue.TIMESTAMP);
                }
            }

        }

        // Runs after the server accepts or rejects the whole map; a failure is only logged, and no
        // score update follows it.
        database.updateChildren(sessionUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {

                if(task.isSuccessful()) {
                    Log.d("BaseFragment", "Session updated");
                    // Scores change only for a decided game with both profiles present, both fbids
                    // non-null and different, and the opponent's fbid non-empty, so a game against
                    // the same account updates nothing.
                    if(sessionData.hasOutcome()) {
                        final UserProfile player = com.torrovel.cc100.state.AppState.getInstance().getUserProfile();
                        final UserProfile opponent = com.torrovel.cc100.state.AppState.getInstance().getOpponentProfile();
                        if(player != null && opponent != null &&
                                player.getFbid() != null &&
                                opponent.getFbid()!= null &&
                                !player.getFbid().equals(opponent.getFbid()) &&
                                !DeviceUtils.isEmpty(opponent.getFbid())) {

                            // The accounts are loaded one inside the other's callback so both are
                            // in hand before the map is built; a null account or a load error,
                            // whose handlers are empty, ends the chain with nothing written.
                            loadAccount(player.getFbid(), new ClubFragment.ProfileCallback() {
                                @Override
                                public void onAccount(final UserProfile playerAccount) {
                                    if(playerAccount != null) {

                                        loadAccount(opponent.getFbid(), new ClubFragment.ProfileCallback() {
                                            @Override
                                            public void onAccount(final UserProfile opponentAccount) {

                                                if(opponentAccount != null) {

                                                    // Counters are written as the loaded value plus one,
                                                    // not as a server-side increment. Example: tw loaded
                                                    // as 4 with firstWon set writes accounts/<fbid>/tw =
                                                    // 5.
                                                    final Map<String, Object> scoreUpdates = new HashMap<>();

                                                    if(sessionData.firstWon) {
                                                        scoreUpdates.put("accounts/" + player.getFbid() + "/tw", playerAccount.getTw() + 1);
                                                    }
                                                    if(sessionData.firstLost) {
                                                        scoreUpdates.put("accounts/" + player.getFbid() + "/tl", playerAccount.getTl() + 1);
                                                    }
                                                    if(sessionData.secondWon) {
                                                        scoreUpdates.put("accounts/" + opponent.getFbid() + "/tw", opponentAccount.getTw() + 1);
                                                    }
                                                    if(sessionData.secondLost) {
                                                        scoreUpdates.put("accounts/" + opponent.getFbid() + "/tl", opponentAccount.getTl() + 1);
                                                    }
                                                    // r gets a server timestamp on every score write,
                                                    // whichever flags are set.
                                                    scoreUpdates.put("r", ServerValue.TIMESTAMP);

                                                    // A fresh push key is made for a history entry, but
                                                    // its w, l and t fields are written only for the two
                                                    // matching win and loss pairings; any other
                                                    // combination leaves the key unused.
                                                    String k = database.child("h").push().getKey();
                                                    if(sessionData.firstWon && sessionData.secondLost) {
                                                        scoreUpdates.put("h/" + k + "/w", playerAccount.getFbid());
                                                        scoreUpdates.put("h/" + k + "/l", opponentAccount.getFbid());
                                                        scoreUpdates.put("h/" + k + "/t", ServerValue.TIMESTAMP);
                                                    } else
                                                        if(sessionData.firstLost && sessionData.secondWon) {
                                                            scoreUpdates.put("h/" + k + "/w", opponentAccount.getFbid());
                                                            scoreUpdates.put("h/" + k + "/l", playerAccount.getFbid());
                                                            scoreUpdates.put("h/" + k + "/t", ServerValue.TIMESTAMP);
                                                        }

                                                    // The result of the score write is only logged;
                                                    // nothing retries it.
                                                    database.updateChildren(scoreUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(Task<Void> task) {
                                                            Log.d("BaseFragment", task.isSuccessful()?
                                                                    "Update profiles with w/l counters succeed":
                                                                    "Failure in profiles with w/l counters update ");
                                                        }
                                                    });


                                                }

                                            }

                                            @Override
                                            public void onLoadError(DatabaseError pError) {
                                            }
                                        });
                                    }

                                }

                                @Override
                                public void onLoadError(DatabaseError pError) {
                                }
                            });

                        }
                    }
                } else {
                    Log.d("BaseFragment", "Failure in session update ");
                }
            }
        });
    }

    /**
     * These views are bound in onActivityCreated through findViewOfType and stay null when the
     * layout lacks the id or the view has another type, which is why every setter checks them.
     */
    private Button whiteButton, blackButton;
    private Button selectCounterpartyButton, chatButton;
    private Button shareButton;

    private ImageView partyStatusIcon, opponentStatusIcon;
    private TextView partyNameText, opponentNameText;
    private TextView partyMoveTimeText, opponentMoveTimeText;
    private TextView partyColorText, opponentColorText;

    /**
     * Protected so subclasses can reach it; setHeader adds the attach and null checks.
     */
    protected TextView boardHeader;


    /**
     * Created lazily by SessionUpdateTask on its first build and reused by later builds; it is
     * used from the worker thread.
     */
    private MoveCache moveValidator;

    /**
     * Ignored while the fragment has no activity or is not added, and when the header view was not
     * found.
     */
    public void setHeader(CharSequence text) {
        if(getActivity() == null || !isAdded()) {
            return;
        }
        if(boardHeader != null) {
            boardHeader.setText(text );
        }
    }

    /**
     * Searches the host activity's view tree, not the fragment's own view, so it finds these ids
     * only once they are part of the activity layout. The isInstance test turns a wrong-typed view
     * into null instead of a ClassCastException.
     */
    private <T> T findViewOfType(int id, Class<T> pType) {
        View view = activity.findViewById(id);
        if(view != null && pType.isInstance(view)) {
            return pType.cast(view);
        } else {
            Log.d("BaseFragment", "Could not get resource for object " + id);
            return null;
        }
    }

    /**
     * Receives the SessionData built by SessionUpdateTask, on the main thread through
     * onPostExecute.
     */
    interface SessionDataCallback  {
        void onResult(SessionData pResult);
    }

    /**
     * Inner, not static, so each instance keeps a reference to its fragment. The first flags
     * describe the local player and the second flags the opponent. resultCode is -1 with no moves,
     * 0 when moves exist and the game is open, and 2 once the game is decided.
     */
    class SessionData {
        String sessionId;
        String turnId;
        String moverId;

        boolean firstWon = false;
        boolean secondWon = false;
        boolean firstLost = false;
        boolean secondLost = false;
        int resultCode;

        String playerJson;
        String opponentJson;
        Board board;
        List<Cell> moves;
        /**
         * True when any of the four flags is set; both tasks set them in pairs of one win and one
         * loss.
         */
        boolean hasOutcome() {
            return firstWon | secondWon | firstLost | secondLost;
        }

    }

    /**
     * Raw AsyncTask: execute hands an Object array to doInBackground, whose result reaches
     * onPostExecute on the main thread and from there updateSession.
     */
    class MoveResultTask extends AsyncTask  {
        /**
         * Runs on the main thread, so updateSession and its Firebase calls start from there.
         */
        protected void deliverResult(SessionData result) {
            super.onPostExecute(result);
            updateSession(result);
        }

        public MoveResultTask() {
        }

        /**
         * Arguments are positional and cast unchecked, in this order: session id, mover id,
         * turn id, board, moves. Any other order fails with ClassCastException on the background
         * thread. board must be non-null because checkDefeat is called on it, while moves may be
         * null.
         */
        protected SessionData computeResult(Object... arg) {
            String sessionId = (String)arg[0];
            String mover = (String)arg[1];
            String turn = (String)arg[2];
            final Board board = (Board)arg[3];
            List<Cell> moves = (List<Cell>)arg[4];
            SessionData sessionData = new SessionData();

            // -1 is kept when moves is null or empty and the board shows no defeat.
            sessionData.resultCode = -1;
            // In the switch below, cr1 (R 2) becomes the winner's JSON and cr2 (R 3) the loser's;
            // until then both JSON fields are empty strings.
            final ChallengeRequest cr1 = new ChallengeRequest();
            cr1.setU("");
            cr1.setR(2);

            final ChallengeRequest cr2 = new ChallengeRequest();
            cr2.setU("");
            cr2.setR(3);

            sessionData.playerJson = "";
            sessionData.opponentJson = "";
            sessionData.board = board;
            sessionData.sessionId = sessionId;
            sessionData.moves = moves;
            sessionData.moverId = mover;
            sessionData.turnId = turn;

            if(moves != null && moves.size() > 0) {
                sessionData.resultCode = 0;
            }

            // Only codes 1 and 2 decide the game; any other value leaves every flag false and
            // resultCode at -1 or 0. The loser depends on the local color: code 1 is a loss for
            // the side where isWhite is true, and code 2 is a win for it.
            switch (board.checkDefeat()) {

                // Example: isWhite true with code 1 gives playerJson from cr2, opponentJson from
                // cr1, firstLost and secondWon, and resultCode 2. With isWhite false the same code
                // gives the mirror result.
                case 1: {
                    if(com.torrovel.cc100.state.AppState.getInstance().isWhite()) {
                        sessionData.playerJson = cr2.toJson();
                        sessionData.opponentJson = cr1.toJson();
                        sessionData.firstLost = true;
                        sessionData.secondWon = true;
                        sessionData.resultCode = 2;
                    } else {
                        sessionData.playerJson = cr1.toJson();
                        sessionData.opponentJson = cr2.toJson();
                        sessionData.firstWon = true;
                        sessionData.secondLost = true;
                        sessionData.resultCode = 2;
                    }
                    break;
                }

                // Mirror of case 1: code 2 with isWhite true makes the local player the winner.
                case 2: {
                    if(com.torrovel.cc100.state.AppState.getInstance().isWhite()) {
                        sessionData.playerJson = cr1.toJson();
                        sessionData.opponentJson = cr2.toJson();
                        sessionData.firstWon = true;
                        sessionData.secondLost = true;
                        sessionData.resultCode = 2;
                    } else {
                        sessionData.playerJson = cr2.toJson();
                        sessionData.opponentJson = cr1.toJson();
                        sessionData.firstLost = true;
                        sessionData.secondWon = true;
                        sessionData.resultCode = 2;
                    }
                    break;
                }

            }

            return sessionData;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return computeResult(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The cast holds because doInBackground only returns what computeResult builds.
            deliverResult((SessionData)o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Builds the same kind of SessionData as MoveResultTask, but decides only whether the local
     * player has lost. It uses per-cell checks instead of checkDefeat and returns the result to
     * the callback rather than writing it. It never records a win for the local player.
     */
    class SessionUpdateTask extends AsyncTask {
        /**
         * Must be non-null, since deliverResult calls it without a check.
         */
        private SessionDataCallback callback;
        public SessionUpdateTask(SessionDataCallback pCallback) {
            callback =pCallback;
        }

        /**
         * Takes the same positional arguments as computeResult: session id, mover id, turn id,
         * board, moves. The board must be non-null because findCells and checkCell read it.
         */
        protected SessionData buildSession(Object... arg) {
            String sessionId = (String)arg[0];
            String mover = (String)arg[1];
            String turn = (String)arg[2];
            final Board board = (Board)arg[3];
            List<Cell> moves = (List<Cell>)arg[4];
            SessionData sessionData = new SessionData();

            // Same starting values as computeResult: -1, raised to 0 when moves is non-empty.
            sessionData.resultCode = -1;
            final ChallengeRequest cr1 = new ChallengeRequest();
            cr1.setU("");
            cr1.setR(2);

            final ChallengeRequest cr2 = new ChallengeRequest();
            cr2.setU("");
            cr2.setR(3);

            sessionData.playerJson = "";
            sessionData.opponentJson = "";
            sessionData.board = board;
            sessionData.sessionId = sessionId;
            sessionData.moves = moves;
            sessionData.moverId = mover;
            sessionData.turnId = turn;

            if(moves != null && moves.size() > 0) {
                sessionData.resultCode = 0;
            }

            // The player has lost only when every cell of both areas passes the check
            boolean playerlost = true;

            // Because it is created lazily here, the shared validator is first built on a worker
            // thread.
            if(moveValidator == null) {
                moveValidator = new MoveCache();
            }

            // Each color checks its own pair of area values, and the second area is scanned only
            // when every cell of the first passed. An area with no cells leaves the flag true, so
            // two empty areas count as a loss.
            if(com.torrovel.cc100.state.AppState.getInstance().isWhite()) {
                List<Cell> areaCells = moveValidator.findCells(board, (byte) 1);
                for (Cell cell: areaCells) {
                    if (!moveValidator.checkCell(board, cell)) {
                        playerlost = false;
                        break;
                    }
                }

                if(playerlost){
                    List<Cell> otherAreaCells = moveValidator.findCells(board, (byte) 3);
                    for (Cell cell: otherAreaCells) {
                        if (!moveValidator.checkCell(board, cell)) {
                            playerlost = false;
                            break;
                        }
                    }
                }
            } else {
                // Same two-stage scan, with the area values used when the local player is not
                // white.
                List<Cell> areaCells = moveValidator.findCells(board, (byte) 4);
                for (Cell cell: areaCells) {
                    if (!moveValidator.checkCell(board, cell)) {
                        playerlost = false;
                        break;
                    }
                }
                if(playerlost){
                    List<Cell> otherAreaCells = moveValidator.findCells(board, (byte) 12);
                    for (Cell cell: otherAreaCells) {
                        if (!moveValidator.checkCell(board, cell)) {
                            playerlost = false;
                            break;
                        }
                    }
                }
            }

            // A loss stores cr2 as the local JSON and cr1 as the opponent's, the same loser and
            // winner values computeResult uses. Without a loss the flags stay false and the JSON
            // fields stay empty.
            if(playerlost) {
                sessionData.playerJson = cr2.toJson();
                sessionData.opponentJson = cr1.toJson();
                sessionData.firstWon = false;
                sessionData.firstLost = true;
                sessionData.secondLost = false;
                sessionData.secondWon = true;
                sessionData.resultCode = 2;
            }


            return sessionData;
        }

        /**
         * Runs on the main thread after the background build.
         */
        protected void deliverResult(SessionData result) {
            super.onPostExecute(result);
            callback.onResult(result);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return buildSession(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverResult((SessionData)o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    private void checkUserProfile() {

    }

    /**
     * Never returns null: a null or empty input gives an empty list. Order is kept, so two cells
     * give two packed strings in the same order.
     */
    private List<String> packMoves(List<Cell> pCells) {
        List<String> packed = new ArrayList<>();
        if(pCells != null && pCells.size() > 0) {
            for (Cell cell : pCells) {
                packed.add(cell.pack());
            }
        }
        return packed;
    }

    public void updatePlayers(String pDeviceId, BoardRecord pRecord) throws Exception {
        if(getActivity() == null || !isAdded()) {
            return;
        }

        GameOptions player = pRecord.getP();
        GameOptions opponent = pRecord.getO();

        // The opponent name is set here and again at the end with its color; the second write is
        // the one shown.
        if(com.torrovel.cc100.state.AppState.getInstance().getOpponentProfile() != null &&
                com.torrovel.cc100.state.AppState.getInstance().getOpponentProfile().getUserid() != null &&
                opponentNameText != null) {
            opponentNameText.setText(com.torrovel.cc100.state.AppState.getInstance().getOpponentProfile().getUserid());
        }

        // In both branches, isC true gives the white label and white text color.
        if(player.getI().equals(pDeviceId)) {

            if (opponentColorText != null) {

                opponentColorText.setText(opponent.isC() ? this.getString(R.string.colorwhite) : this.getString(R.string.colorblack));
                opponentColorText.setTextColor(opponent.isC() ? getResources().getColor(R.color.white): getResources().getColor(R.color.black));
            }
            if (partyColorText != null) {

                partyColorText.setText(player.isC() ? this.getString(R.string.colorwhite) : this.getString(R.string.colorblack));
                partyColorText.setTextColor(player.isC() ? getResources().getColor(R.color.white): getResources().getColor(R.color.black));
            }

            // The result tasks and every text color in this class read this stored color.
            com.torrovel.cc100.state.AppState.getInstance().setWhite(player.isC());
            com.torrovel.cc100.state.AppState.getInstance().setCounterpartyId(opponent.getI());

        } else if (opponent.getI().equals(pDeviceId)) {

            // This device holds the O seat, so the same labelling is applied with the seats
            // swapped.
            if (opponentColorText != null) {
                opponentColorText.setText(player.isC() ? this.getString(R.string.colorwhite) : this.getString(R.string.colorblack));
                opponentColorText.setTextColor(player.isC() ? getResources().getColor(R.color.white): getResources().getColor(R.color.black));
            }
            if (partyColorText != null) {
                partyColorText.setText(opponent.isC() ? this.getString(R.string.colorwhite) : this.getString(R.string.colorblack));
                partyColorText.setTextColor(opponent.isC() ? getResources().getColor(R.color.white): getResources().getColor(R.color.black));
            }

            com.torrovel.cc100.state.AppState.getInstance().setWhite(opponent.isC());
            com.torrovel.cc100.state.AppState.getInstance().setCounterpartyId(player.getI());
        }

        if(com.torrovel.cc100.state.AppState.getInstance().getUserProfile() != null &&
                com.torrovel.cc100.state.AppState.getInstance().getUserProfile().getUserid() != null &&
                partyNameText != null) {
            partyNameText.setText( com.torrovel.cc100.state.AppState.getInstance().getUserProfile().getUserid() );
            // Names take the local color: with isWhite true the party name is white and the
            // opponent name black.
            partyNameText.setTextColor(com.torrovel.cc100.state.AppState.getInstance().isWhite()?getResources().getColor(R.color.white): getResources().getColor(R.color.black));
        }

        if(com.torrovel.cc100.state.AppState.getInstance().getOpponentProfile() != null &&
                com.torrovel.cc100.state.AppState.getInstance().getOpponentProfile().getUserid() != null &&
                opponentNameText != null) {
            opponentNameText.setText( com.torrovel.cc100.state.AppState.getInstance().getOpponentProfile().getUserid() );
            opponentNameText.setTextColor(!com.torrovel.cc100.state.AppState.getInstance().isWhite()?getResources().getColor(R.color.white): getResources().getColor(R.color.black));
        }

    }

    /**
     * A null board is dropped without starting a task, since computeResult calls checkDefeat on
     * it. The arguments are passed in the order computeResult reads them, and moves may be null.
     */
    protected void runResultTask(final String sessionId, final String mover, final String turn,
                               final Board board, List<Cell> moves) {
        if(board != null) {
            new MoveResultTask().execute(sessionId, mover, turn, board, moves);
        }
    }

    /**
     * Both times are shown as given; their colors follow the local color, as in updatePlayers.
     */
    public void setMoveTimeTexts(final String pPlayerTime, final String pOpponentTime) {
        if(getActivity() == null || !isAdded()) {
            return;
        }

        if(partyMoveTimeText != null) {
            partyMoveTimeText.setText(pPlayerTime);
            partyMoveTimeText.setTextColor(com.torrovel.cc100.state.AppState.getInstance().isWhite()?getResources().getColor(R.color.white): getResources().getColor(R.color.black));
        }
        if(opponentMoveTimeText != null) {
            opponentMoveTimeText.setText(pOpponentTime);
            opponentMoveTimeText.setTextColor(!com.torrovel.cc100.state.AppState.getInstance().isWhite()?getResources().getColor(R.color.white): getResources().getColor(R.color.black));
        }
    }

    /**
     * Green for online and red for offline; skipped while detached or when the icon is missing.
     */
    public void setPartyOnline(boolean pOnline) {
        if(getActivity() == null || !isAdded()) {
            return;
        }
        if(partyStatusIcon != null) {
            if(pOnline) {
                partyStatusIcon.setImageResource(R.drawable.online_status_green);
            } else {
                partyStatusIcon.setImageResource(R.drawable.online_status_red);
            }
        }
    }

    /**
     * Same as setPartyOnline, for the opponent's icon.
     */
    public void setOpponentOnline(boolean pOnline) {
        if(getActivity() == null || !isAdded()) {
            return;
        }
        if(opponentStatusIcon != null) {
            if(pOnline) {
                opponentStatusIcon.setImageResource(R.drawable.online_status_green);
            } else {
                opponentStatusIcon.setImageResource(R.drawable.online_status_red);
            }
        }
    }

    /**
     * Sets only the opponent icon to blue; the names, times and colors stay as they were.
     */
    public void clearCounterparty() {
        if(getActivity() == null || !isAdded()) {
            return;
        }

        if(opponentStatusIcon != null) {
            opponentStatusIcon.setImageResource(R.drawable.online_status_blue);
        }
    }

    /**
     * Sets the share button label to wwwshare; showOnAir sets wwwstopshare, so the one button
     * shows both states.
     */
    public void showNotOnAir() {
        if(getActivity() == null || !isAdded()) {
            return;
        }

        if(shareButton != null) {
            shareButton.setText(R.string.wwwshare);
        }
    }

    public void showOnAir() {
        if(getActivity() == null || !isAdded()) {
            return;
        }

        if(shareButton != null) {
            shareButton.setText(R.string.wwwstopshare);
        }
    }

    /**
     * Pushes the message as a new child under c/<channel id>, with this device id, the text and a
     * server timestamp. currentUser is fetched from auth only when not yet cached. With no
     * signed-in user the message is dropped without any error.
     */
    public void sendChatMessage(String text) {

        if(currentUser == null) {
            currentUser = auth.getCurrentUser();
        }

        if(currentUser == null) {
            return;
        }
        Request request = new Request();
        request.setI(getDeviceId());
        request.setM(text);
        request.setT(ServerValue.TIMESTAMP);
        database.
                child("c").
                child(com.torrovel.cc100.state.AppState.getInstance().getChannelId()).
                push().setValue(request).
                addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if(task.isSuccessful()) {
                            Log.d("BaseFragment", "sendIMessage " + currentUser.getUid() + " done");
                        } else {
                            // Failures go to reportError; success is only logged.
                            reportError(task.getException());
                        }

                    }
                });

    }

    /**
     * Binds the views here because findViewOfType searches the activity's layout, which is in
     * place by now. Every button handler casts getActivity() to BoardActivity, so the host must be
     * that class.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        opponentStatusIcon = findViewOfType(R.id.onlinestatusopponent, ImageView.class);
        opponentNameText = findViewOfType(R.id.boardopponentusername, TextView.class);
        opponentMoveTimeText = findViewOfType(R.id.boardopponentimeofmove, TextView.class);
        opponentColorText = findViewOfType(R.id.boardopponentcolor, TextView.class);
        partyNameText = findViewOfType(R.id.boardusernameparty, TextView.class);
        partyMoveTimeText = findViewOfType(R.id.boardusernamepartytimeofmove, TextView.class);
        partyColorText = findViewOfType(R.id.boardcolorparty, TextView.class);
        whiteButton = findViewOfType(R.id.boardbuttonwhite, Button.class);
        blackButton = findViewOfType(R.id.boardbuttonblack, Button.class);
        selectCounterpartyButton = findViewOfType(R.id.boardbuttonselectcp, Button.class);
        chatButton = findViewOfType(R.id.boardbuttonchat, Button.class);
        shareButton = findViewOfType(R.id.boardbuttonshare, Button.class);
        partyStatusIcon = findViewOfType(R.id.onlinestatusparty, ImageView.class);
        boardHeader = findViewOfType(R.id.boardheader, TextView.class);

        if(boardHeader != null) {
            // Every fragment starts with the same initial header text; later calls to setHeader
            // replace it.
            boardHeader.setText(this.getResString(R.string.initialmessageonboard));
        }

        if(whiteButton != null) {
            whiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BoardActivity)getActivity()).startNewGame(true);
                }
            });
        }
        if(blackButton != null) {
            blackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BoardActivity)getActivity()).startNewGame(false);
                }
            });
        }
        if(selectCounterpartyButton != null) {
            selectCounterpartyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BoardActivity)getActivity()).leaveToCounterpartySelect();
                }
            });
        }

        if(chatButton != null) {
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BoardActivity)getActivity()).offerReward();
                }
            });
        }
        // Chat button visibility is read from AppState once here; nothing in this class changes it
        // afterwards.
        if(com.torrovel.cc100.state.AppState.getInstance().isChatEnabled()) {
            if(chatButton != null) {
               chatButton.setVisibility(View.VISIBLE);
            }
        } else {
            if(chatButton != null) {
                chatButton.setVisibility(View.GONE);
            }
        }
        if(shareButton != null) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BoardActivity)getActivity()).toggleOnAir();
                }
            });
        }
        checkUserProfile();

    }

    /**
     * Shows a help page. It loads the primary URL and switches to the fallback URL on a load
     * error reported to the client for any other page.
     */
    public static abstract class WebActivity extends Activity {
        /**
         * Set in onCreate and read by the error callback to load the fallback.
         */
        WebView helpWebView;

        /**
         * Subclasses supply both addresses. If the fallback equals the primary, a primary failure
         * loads nothing more, because the failing URL matches the fallback.
         */
        public abstract String getPrimaryUrl();
        public abstract String getFallbackUrl();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.shelp);

            helpWebView = (WebView) findViewById(R.id.helpwebview);

            helpWebView.getSettings().setSupportZoom(true); 
            helpWebView.getSettings().setBuiltInZoomControls(true);
            helpWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            helpWebView.setScrollbarFadingEnabled(true);

            helpWebView.getSettings().setLoadsImagesAutomatically(true);
            helpWebView.getSettings().setJavaScriptEnabled(true);

            helpWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                    // Comparing with the fallback stops an endless reload when the
                                    // fallback page itself fails.
                                    if (!getFallbackUrl().equals(failingUrl))
                                        helpWebView.loadUrl(getFallbackUrl());
                                }
                            });

            // Loading starts only after the client is set, so even an early error reaches the
            // fallback logic.
            helpWebView.loadUrl(getPrimaryUrl());

        }

    }

}
