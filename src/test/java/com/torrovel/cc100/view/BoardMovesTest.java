/*
 * Plays moves by sending touch events to a measured CheckView whose MoveEngine is also its board
 * adapter, and reads the outcome from the engine's messages and from the board and route the view
 * hands on. show puts a position on screen, and tap turns a board cell into a screen point. settle
 * pumps the main looper until the engine is no longer busy, so every touch, submit and computer
 * request waits for the engine's background work. submit and result then take the move through the
 * engine's validation and through BaseFragment's tasks, whose resultCode the tests read as 2 when
 * the game is decided.
 */
package com.torrovel.cc100.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.torrovel.cc100.AppTest;
import com.torrovel.cc100.BoardFragment;
import com.torrovel.cc100.R;
import com.torrovel.cc100.logic.MoveCache;
import com.torrovel.cc100.matching.MoveEngine;
import com.torrovel.cc100.model.Board;
import com.torrovel.cc100.model.Candidate;
import com.torrovel.cc100.model.Cell;
import com.torrovel.cc100.model.Piece;
import com.torrovel.cc100.state.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Moves made by touching the board as a player does: a CheckView with a MoveEngine set up as
 * BoardFragment sets them up, a 500 pixel board (50 pixel squares), the board cell (row, col) on
 * screen square (5 + col - row, row + col - 4), turned 180 degrees for the black player.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardMovesTest extends AppTest {

    private CheckView view;
    private MoveEngine engine;
    /**
     * Every message the engine reports, in order; last reads the newest.
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * Every redraw goes into this one bitmap, and its pixels are never read here.
     */
    private final Bitmap screen = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
    /** What the view handed on as a valid move (BoardFragment submits it). */
    private Board moved;
    /**
     * Stays null until the view hands on a valid move; show clears it together with moved.
     */
    private List<Cell> route;

    @Before
    public void setUpBoard() {
        // A plain Activity serves as the view's context, and the view is never added to its
        // window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new CheckView(activity);
        // The engine is built with the view, and the view takes the engine as its adapter; both
        // links exist before any board is shown.
        engine = new MoveEngine(view);
        engine.setMessageListener(messages::add);
        view.setBoardAdapter(engine);
        view.setOnValidMoveListener((board, selected) -> {
            moved = board;
            route = selected;
        });
        // Measuring and laying out at exactly 500 by 500 gives the 50 pixel squares tap assumes;
        // an unlaid view would have zero size.
        int exactly = View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY);
        view.measure(exactly, exactly);
        view.layout(0, 0, 500, 500);
    }

    /** As BoardFragment.showBoardState shows a position on the player's own turn. */
    private void show(Board board, boolean white) {
        // AppState's white flag is also what touch reads to decide whether to mirror a point.
        AppState.getInstance().setWhite(white);
        engine.setCurrentBoard(board);
        // The same Board object serves as both the initial and the current board.
        engine.setInitialBoard(board);
        engine.setSelectedIndex(-1);
        engine.setMoves(null);
        engine.setForcedMoves(null);
        engine.setPlayerWhite(white);
        engine.setEnabled(false);
        engine.setOwnTurn(true);
        // Clearing these makes a refused move leave them null, which the assertNull checks rely
        // on.
        moved = null;
        route = null;
        view.draw(new Canvas(screen));
    }

    /** Runs the main looper until the engine's background searches have answered. */
    private void settle() {
        // Idles the looper every 5 ms for up to two minutes; the closing assert turns a timeout
        // into a failure rather than a silent pass.
        long end = System.currentTimeMillis() + 120000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (engine.isBusy() && System.currentTimeMillis() < end);
        idle();
        assertFalse("the engine never answered", engine.isBusy());
    }

    /** A touch at a screen point of the upright board, then the redraw that follows. */
    private void touch(float x, float y) {
        // For black the board is drawn turned 180 degrees, so the point is mirrored through the
        // centre, (x, y) becoming (500 - x, 500 - y).
        if (!AppState.getInstance().isWhite()) {
            x = 500 - x;
            y = 500 - y;
        }
        // Only a down event is sent, with no matching up.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        settle();
        view.draw(new Canvas(screen));
    }

    private void tap(int row, int col) {
        // Aims at the centre of the cell's screen square: (6,4) gives x = (5 + 4 - 6) * 50 + 25 =
        // 175 and y = (6 + 4 - 4) * 50 + 25 = 325.
        touch((5 + col - row) * 50 + 25, (row + col - 4) * 50 + 25);
    }

    private void move(int row, int col, int toRow, int toCol) {
        tap(row, col);
        tap(toRow, toCol);
    }

    /** Touches the number drawn for the shown route of that index. */
    private void pickRoute(int index) {
        // Spot centres are points on the upright board, so touch mirrors them for black like any
        // other point.
        Piece spot = engine.getClickSpots().get(index);
        touch(spot.getCenterx(), spot.getCentery());
    }

    /** As BoardFragment.submitMove: true when the move is refused. */
    private boolean submit() {
        // The one-slot array lets the callback store the verdict, and settle waits until it has
        // arrived.
        Boolean[] refused = new Boolean[1];
        engine.requestValidation(moved, route, state -> refused[0] = state);
        settle();
        return refused[0];
    }

    private String last() {
        // Throws when the engine has reported no message yet.
        return messages.get(messages.size() - 1);
    }

    private String text(int id) {
        return view.getContext().getString(id);
    }

    /** An empty board with (row, col, piece) triples placed. */
    private static Board board(int... cells) {
        Board board = new Board();
        for (int i = 0; i < cells.length; i += 3) {
            board.getField()[cells[i]][cells[i + 1]] = (byte) cells[i + 2];
        }
        return board;
    }

    private static String cells(List<Cell> route) {
        StringBuilder sb = new StringBuilder();
        for (Cell cell : route) {
            sb.append(cell.pack()).append(' ');
        }
        return sb.toString().trim();
    }

    /** resultCode of BaseFragment's MoveResultTask or SessionUpdateTask run on the board. */
    private int result(String task, Board board) throws Exception {
        // The task is a nested class of BaseFragment, so its first declared constructor takes a
        // new BoardFragment as the outer instance, plus null when it takes two parameters. The
        // route passed is whatever the last move left, null when no move was made.
        Class<?> type = Class.forName("com.torrovel.cc100.BaseFragment$" + task);
        Constructor<?> make = type.getDeclaredConstructors()[0];
        make.setAccessible(true);
        Object owner = new BoardFragment();
        Object instance = make.getParameterCount() == 1 ? make.newInstance(owner) : make.newInstance(owner, null);
        Method run = type.getDeclaredMethod("doInBackground", Object[].class);
        run.setAccessible(true);
        // The cast to Object passes the array as the single varargs element, so doInBackground
        // receives the five values as its one Object[] parameter.
        Object data = run.invoke(instance, (Object) new Object[]{"s1", "d2", "d1", board, route});
        Field code = data.getClass().getDeclaredField("resultCode");
        code.setAccessible(true);
        return code.getInt(data);
    }

    @Test
    public void openingStepForwardIsAcceptedBackwardOrTwoSquaresRefused() {
        Board opening = new Board();
        opening.initNew();
        show(opening, true);
        // (6,4) to (4,4) is two squares up, which the view refuses before anything is submitted.
        move(6, 4, 4, 4);
        assertEquals(text(R.string.moveinvalid), last());
        move(6, 4, 5, 4);
        assertEquals(text(R.string.moveaccepted), last());
        // The route lists only the start (6,4) and the landing (5,4), with no captured cell
        // between them.
        assertEquals("641 541", cells(route));
        assertFalse(submit());
        assertEquals(0, moved.getField()[6][4]);
        assertEquals(1, moved.getField()[5][4]);
        show(moved, true);
        // Stepping back down toward row 9 is refused, and no route is handed on.
        move(5, 4, 6, 4);
        assertEquals(text(R.string.moveinvalid), last());
        assertNull(route);
        // a reset after a piece is picked starts over with picking a piece
        tap(6, 5);
        // The tap on (6,5) picked a piece, but after the reset the next tap, on (5,5), picks a
        // piece again instead of being read as a target.
        view.reset();
        move(5, 5, 4, 5);
        assertEquals("551 451", cells(route));
    }

    /** White men on (7,4) and (6,6); black men on (6,4) and (4,4), both for (7,4) to take. */
    private static Board twoToTake() {
        return board(7, 4, 1, 6, 6, 1, 6, 4, 4, 4, 4, 4);
    }

    @Test
    public void stepRefusedWhileACaptureIsOnAndTheShownCaptureTakesBoth() throws Exception {
        show(twoToTake(), true);
        // The step by (6,6) passes the view's own check, but submitting it is refused because
        // (7,4) has a capture, and the current board keeps the man on (6,6).
        move(6, 6, 5, 6);
        assertEquals(text(R.string.moveaccepted), last());
        assertTrue(submit());
        assertEquals(text(R.string.pleasedoenforced), last());
        assertEquals(1, engine.getCurrentBoard().getField()[6][6]);
        // BoardFragment resets the view; the capture to make is drawn numbered
        view.reset();
        view.draw(new Canvas(screen));
        // The numbered route takes both black men, the 36 codes, and lands on (3,4).
        pickRoute(0);
        assertEquals("741 6436 540 4436 341", cells(route));
        assertFalse(submit());
        assertEquals(0, moved.getField()[6][4]);
        assertEquals(0, moved.getField()[4][4]);
        assertEquals(1, moved.getField()[3][4]);
        // black has no piece left: MoveResultTask decides the game
        assertEquals(2, result("MoveResultTask", moved));
    }

    @Test
    public void captureStoppedHalfwayIsRefused() {
        show(twoToTake(), true);
        // Stopping on (5,4) after one jump passes the view, but validation asks for the longest
        // capture instead.
        move(7, 4, 5, 4);
        assertEquals("741 6436 541", cells(route));
        assertTrue(submit());
        assertEquals(text(R.string.pleasedoenforcedmax), last());
    }

    @Test
    public void manOnTheFarRowBecomesAKingThatMovesAndCapturesOverDistance() {
        // A white man on (1,4) and a black man on (4,1).
        show(board(1, 4, 1, 4, 1, 4), true);
        // One step up reaches row 0, so the landing holds a white king, code 3.
        move(1, 4, 0, 4);
        assertEquals(3, moved.getField()[0][4]);
        show(moved, true);
        // The king flies four squares down the empty column, and every square it crosses appears
        // in the route with type 0.
        move(0, 4, 4, 4);
        assertEquals("043 140 240 340 443", cells(route));
        assertFalse(submit());
        show(moved, true);
        move(4, 4, 4, 0);
        // The king takes (4,1) from three squares away, 4136 being 32 plus 4, and lands on (4,0),
        // which stays a king.
        assertEquals("443 430 420 4136 403", cells(route));
        assertFalse(submit());
        assertEquals(0, moved.getField()[4][1]);
        assertEquals(3, moved.getField()[4][0]);
    }

    @Test
    public void twoRoutesToOneSquareAreNumberedAndTheTouchedNumberPicksOne() {
        // black to move: (3,3) takes two white men either way round to (5,5)
        show(board(3, 3, 4, 4, 3, 1, 5, 4, 1, 3, 4, 1, 4, 5, 1, 8, 4, 1), false);
        // Black's man on (3,3) moves down and right: either over (4,3) to (5,3) and then over
        // (5,4), or over (3,4) to (3,5) and then over (4,5), ending on (5,5) both ways.
        move(3, 3, 5, 5);
        // Two routes to one square make the view ask which one, so no route is handed on yet and
        // the engine holds both, each with a spot to touch.
        assertEquals(text(R.string.movemultiple), last());
        assertNull(route);
        List<Candidate> shown = engine.getMoves();
        assertEquals(2, shown.size());
        assertEquals(2, engine.getClickSpots().size());
        pickRoute(1);
        assertEquals(cells(shown.get(1).getRouteToTarget()), cells(route));
        assertNotEquals(cells(shown.get(0).getRouteToTarget()), cells(route));
        // Captured cells are the ones typed 32 or more: those of the picked route are empty on the
        // moved board, while the other route's men are still there.
        for (int i = 0; i < 2; i++) {
            for (Cell cell : shown.get(i).getRouteToTarget()) {
                if (cell.getType() >= 32) {
                    assertEquals(i == 1 ? 0 : 1, moved.getField()[cell.getRow()][cell.getCol()]);
                }
            }
        }
        // (5,5) holds a black man, 4, not a king, since black is crowned only on row 9.
        assertEquals(4, moved.getField()[5][5]);
        assertFalse(submit());
    }

    /** The computer's answer as BoardFragment asks for it on the computer's turn. */
    private Candidate computerMove(Board board) {
        // The position is shown as the player's own turn, then the turn is handed away with a
        // request marked pending. Only then is requestMove asked, and it must accept the request
        // for an answer to come.
        show(board, true);
        engine.setOwnTurn(false);
        engine.setPendingRequest(true);
        Candidate[] answer = new Candidate[1];
        assertTrue(engine.requestMove(board, move -> answer[0] = move));
        settle();
        return answer[0];
    }

    @Test
    public void computerAnswersWithALegalMoveAndTakesAForcedCapture() {
        Board opening = new Board();
        opening.initNew();
        Candidate answer = computerMove(opening);
        List<String> legal = new ArrayList<>();
        // A fresh MoveCache with false lists the moves of black, the side opposite the white
        // player.
        for (Candidate move : new MoveCache().findAllMoves(opening, false)) {
            legal.add(cells(move.getRouteToTarget()));
        }
        assertTrue(legal.contains(cells(answer.getRouteToTarget())));
        // Black men sit on (3,3) and (2,6), white men on (4,3) and (8,4). The only capture, (3,3)
        // over (4,3) to (5,3), must be played; 4333 is the taken white man, 32 plus 1.
        answer = computerMove(board(3, 3, 4, 2, 6, 4, 4, 3, 1, 8, 4, 1));
        assertEquals("334 4333 534", cells(answer.getRouteToTarget()));
        assertEquals(0, answer.getInField().getField()[4][3]);
    }

    @Test
    public void sideWithoutALegalMoveIsLost() throws Exception {
        // The white man on (5,4) is stuck in the first board: up, (4,4) is backed by (3,4), and
        // left, (5,3) is backed by (5,2). Without (5,2) in the second board, the jump over (5,3)
        // lands there.
        AppState.getInstance().setWhite(true);
        // the white man can neither step nor take
        assertEquals(2, result("SessionUpdateTask", board(5, 4, 1, 4, 4, 4, 3, 4, 4, 5, 3, 4, 5, 2, 4)));
        // here it can take (5,3)
        assertNotEquals(2, result("SessionUpdateTask", board(5, 4, 1, 4, 4, 4, 3, 4, 4, 5, 3, 4)));
    }
}
