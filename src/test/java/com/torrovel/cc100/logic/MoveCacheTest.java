/*
 * Tests MoveCache's search on hand-built boards, either listing a whole side's moves with
 * findAllMoves or one piece's routes to one square through findRoutes and then finishRoutes. The
 * piece codes are 1 for a white man, 3 for a white king, 4 for a black man and 12 for a black
 * king; white moves toward row 0. Routes are compared as strings of Cell.pack codes, and capture
 * counts come from DeviceUtils.countCaptures.
 */
package com.torrovel.cc100.logic;

import com.torrovel.cc100.model.Board;
import com.torrovel.cc100.model.Candidate;
import com.torrovel.cc100.model.Cell;
import com.torrovel.cc100.model.MoveRule;
import com.torrovel.cc100.utilities.DeviceUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MoveCacheTest {

    private final MoveCache cache = new MoveCache();

    /** Routes of the piece on (row, col) to (endRow, endCol), with the rules MoveEngine gives it. */
    private List<Candidate> routes(Board board, int row, int col, int endRow, int endCol) {
        byte piece = board.getField()[row][col];
        Candidate c = new Candidate();
        c.setInField(board);
        c.setPosition(new Cell(row, col, piece));
        // Kings get all four directions with multi-step moves; a white man gets left and up, and
        // any other piece (here a black man) down and right.
        if (piece == 3 || piece == 12) {
            c.setRules(EnumSet.of(MoveRule.canMoveUp, MoveRule.canMoveDown, MoveRule.canMoveLeft,
                    MoveRule.canMoveRight, MoveRule.canMoveMultipleSteps));
        } else if (piece == 1) {
            c.setRules(EnumSet.of(MoveRule.canMoveLeft, MoveRule.canMoveUp));
        } else {
            c.setRules(EnumSet.of(MoveRule.canMoveDown, MoveRule.canMoveRight));
        }
        List<Candidate> out = new ArrayList<Candidate>();
        // The target is a Cell typed 0, and finishRoutes must run on the same list before its
        // routes are read.
        cache.findRoutes(new Cell(endRow, endCol, 0), c, out, false);
        cache.finishRoutes(out);
        return out;
    }

    /**
     * From the assertions, a pack code reads row, column, then type. So 741 is (7,4) holding a
     * white man, and 6436 is (6,4) with type 36, that is 32 plus the captured black man's 4.
     */
    private static String cells(List<Cell> route) {
        StringBuilder sb = new StringBuilder();
        for (Cell cell : route) {
            sb.append(cell.pack()).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Gives 0 for an empty list or when no move captures.
     */
    private static int maxCaptures(List<Candidate> moves) {
        int max = 0;
        for (Candidate c : moves) {
            max = Math.max(max, DeviceUtils.countCaptures(c.getRouteToTarget()));
        }
        return max;
    }

    @Test
    public void openingOffersNineMoves() {
        // The second argument true asks for white's moves, the side with pieces 1 and 3.
        Board board = new Board();
        board.initNew();
        // the five front men step up and left, save (3,7) whose up square is off the board
        assertEquals(9, cache.findAllMoves(board, true).size());
    }

    @Test
    public void manDoesNotCaptureBackwards() {
        Board board = new Board();
        board.getField()[5][4] = 1;
        board.getField()[6][4] = 4;
        // The black man on (6,4) lies behind a white man that moves toward row 0, so jumping it to
        // (7,4) gives no route. Only the two forward steps remain, and neither captures.
        assertTrue(routes(board, 5, 4, 7, 4).isEmpty());
        List<Candidate> moves = cache.findAllMoves(board, true);
        assertEquals(2, moves.size());
        assertEquals(0, maxCaptures(moves));
    }

    @Test
    public void followUpsShowADoubleCaptureGoesOn() {
        Board board = new Board();
        board.getField()[7][4] = 1;
        board.getField()[6][4] = 4;
        board.getField()[4][4] = 12;
        List<Candidate> full = routes(board, 7, 4, 3, 4);
        // The man jumps (6,4) to (5,4) and then the king on (4,4) to (3,4); 4444 is that king
        // captured, 32 plus 12.
        assertEquals("741 6436 540 4444 341", cells(full.get(0).getRouteToTarget()));
        Board after = full.get(0).getInField();
        // stopping halfway is found, but the follow-up search shows the capture goes on
        List<Candidate> half = routes(board, 7, 4, 5, 4);
        assertEquals(1, half.size());
        // From the stop on (5,4), exactly one follow-up remains, the jump over (4,4); after the
        // full route no follow-up remains.
        List<Candidate> more = cache.findFollowUps(half.get(0).getInField(), half.get(0).getRouteToTarget(), true);
        assertEquals(1, more.size());
        assertTrue(cache.findFollowUps(after, full.get(0).getRouteToTarget(), true).isEmpty());
        List<Candidate> moves = cache.findAllMoves(board, true);
        // Only the double capture is listed, so stopping after the first jump is not offered as a
        // move.
        assertEquals(1, moves.size());
        assertEquals(2, DeviceUtils.countCaptures(moves.get(0).getRouteToTarget()));
    }

    @Test
    public void longestCaptureIsTheMaximum() {
        Board board = new Board();
        board.getField()[7][4] = 1;
        board.getField()[6][4] = 4;
        board.getField()[4][4] = 4;
        board.getField()[5][7] = 1;
        board.getField()[4][7] = 4;
        // The man on (7,4) can take twice and the man on (5,7) once, over (4,7) to (3,7); the
        // list's best is two captures, while the lone jump still exists as a route.
        List<Candidate> moves = cache.findAllMoves(board, true);
        assertEquals(2, moves.size());
        assertEquals(2, maxCaptures(moves));
        assertEquals(1, DeviceUtils.countCaptures(routes(board, 5, 7, 3, 7).get(0).getRouteToTarget()));
    }

    @Test
    public void blackManLandsAsKingOnItsFarRow() {
        Board board = new Board();
        board.getField()[8][4] = 4;
        // A black man steps down from (8,4) to row 9, and the landing cell's type is 12, the king
        // code, rather than 4.
        assertEquals("844 9412", cells(routes(board, 8, 4, 9, 4).get(0).getRouteToTarget()));
    }

    @Test
    public void kingCaptureMayLandOnAnySquareBehind() {
        Board board = new Board();
        board.getField()[9][4] = 3;
        // The white king on (9,4) can fly up over (5,4), and the count is exactly the five
        // landings. Its plain moves along row 9 or to rows 6 to 8 are therefore left out while a
        // capture exists.
        board.getField()[5][4] = 4;
        // rows 4 to 0
        assertEquals(5, cache.findAllMoves(board, true).size());
    }
}
