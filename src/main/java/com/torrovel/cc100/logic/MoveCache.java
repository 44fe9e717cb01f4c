/*
 * Searches moves on a grid of 10 rows and 9 columns. Every entry point builds a Search through
 * newSearch, which lifts the piece from a working grid. Search.run then tries a step and a capture
 * in each rule direction, and a capture recurses from each landing square. Each victim is marked
 * on the grid and restored on the way back. add records every route as a Candidate that holds the
 * board before the move, and finishRoutes later swaps in the board after it. findAllMoves adds the
 * rule that captures shut out plain moves.
 */
package com.torrovel.cc100.logic;

import com.torrovel.cc100.model.Board;
import com.torrovel.cc100.model.Candidate;
import com.torrovel.cc100.model.Cell;
import com.torrovel.cc100.model.MoveRule;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The move search. A route runs from the start cell (type = the moving piece) over every square
 * passed to the landing cell (type = the piece after the move, so a man landing on the far row
 * comes out as a king). Captured pieces are route cells of type 32 + the piece code. Men step one
 * square in their two forward directions and capture only in those; kings go and capture any
 * distance in all four. A captured piece stays on the board until the move ends, so it blocks
 * and cannot be jumped twice.
 */
public class MoveCache {

    private static final byte EMPTY = 0;
    /**
     * at returns this for any coordinate outside rows 0-9 and columns 0-8. It is neither EMPTY nor
     * a piece, so every walk in Search stops at the edge.
     */
    private static final byte OFF = 16;
    /**
     * Added to a piece code to mark that piece captured; a man 4 becomes 36. isOpponent rejects
     * any code of 32 or more, so a marked piece blocks and is never taken twice.
     */
    private static final byte CAPTURED = 32;

    /**
     * Scans all 90 squares row by row and returns, in that order, each square holding exactly this
     * type. A code that appears nowhere gives an empty list.
     */
    public List<Cell> findCells(Board board, byte type) {
        List<Cell> cells = new ArrayList<Cell>();
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 9; col++) {
                if (board.getField()[row][col] == type) {
                    cells.add(new Cell(row, col, type));
                }
            }
        }
        return cells;
    }

    /**
     * Adds to out every route of the candidate's piece, by the candidate's rules on its board,
     * that lands on end (any cell when end is null). Capture routes are added at every landing,
     * also where the capture could go on. The boards after the moves are set by finishRoutes.
     */
    public void findRoutes(Cell end, Candidate candidate, List<Candidate> out, boolean capturesOnly) {
        // Uses the candidate's own rules rather than rulesFor, with completeOnly false, so partial
        // capture chains are listed too. A null board, position or rule set, or a start without a
        // piece, gives no routes.
        Search search = newSearch(candidate.getInField(), candidate.getPosition(), candidate.getRules(), end, false, out);
        if (search != null) {
            search.run(null, capturesOnly);
        }
    }

    /**
     * As findRoutes, with the first step or capture in the given direction only.
     */
    public void findRoutesInDirection(MoveRule direction, Cell end, Candidate candidate, List<Candidate> out) {
        Search search = newSearch(candidate.getInField(), candidate.getPosition(), candidate.getRules(), end, false, out);
        if (search != null) {
            // If the direction is canMoveMultipleSteps or is not among the rules, nothing is
            // found. The filter applies only to the first move, because the recursion in capture
            // uses every rule.
            search.run(direction, false);
        }
    }

    /**
     * Drops routes of fewer than two cells and replaces each board before the move by a new board
     * after it: start emptied, captured pieces cleared, the piece unpromoted on the landing cell.
     */
    public void finishRoutes(List<Candidate> routes) {
        // Removing through the iterator lets routes be dropped during the walk without skipping
        // entries.
        for (Iterator<Candidate> it = routes.iterator(); it.hasNext();) {
            Candidate candidate = it.next();
            List<Cell> route = candidate.getRouteToTarget();
            if (route == null || route.size() < 2 || candidate.getInField() == null) {
                it.remove();
                continue;
            }
            Cell start = route.get(0);
            Cell landing = route.get(route.size() - 1);
            Board after = new Board(candidate.getInField());
            // The start is emptied before the landing is written, so a king whose chain ends on
            // its own start square keeps its piece.
            after.getField()[start.getRow()][start.getCol()] = EMPTY;
            after.clearCaptured(route);
            // This writes the start cell's code, so the promoted code from add remains only as the
            // type of the route's last cell.
            after.getField()[landing.getRow()][landing.getCol()] = start.getType();
            // Each candidate gets its own new board; before this they all shared the board they
            // were found on.
            candidate.setInField(after);
        }
    }

    /**
     * The captures that go on from the route's landing cell, on the board after the route. The
     * pieces the route captured block again as they did during the move.
     */
    public List<Candidate> findFollowUps(Board board, List<Cell> route, boolean forward) {
        List<Candidate> out = new ArrayList<Candidate>();
        // The route must not be empty, or get throws IndexOutOfBoundsException. If the landing
        // holds no piece, newSearch returns null and the list comes back empty.
        Cell landing = route.get(route.size() - 1);
        byte piece = board.getField()[landing.getRow()][landing.getCol()];
        // forward picks the two directions for a man, as in findAllMoves; kings ignore it.
        Search search = newSearch(board, landing, rulesFor(piece, forward), null, false, out);
        if (search != null) {
            // Re-marks each piece captured on the route, so the follow-up search treats that
            // square as a blocker rather than an empty square or a victim.
            for (Cell cell : route) {
                if (cell.getType() >= CAPTURED) {
                    search.work[cell.getRow()][cell.getCol()] = cell.getType();
                }
            }
            // Searches captures only, with completeOnly false, so every landing of every further
            // chain is returned, already finished by finishRoutes.
            search.run(null, true);
        }
        finishRoutes(out);
        return out;
    }

    /**
     * Every legal move of the side: when any piece can capture, only the captures, each carried
     * on until nothing more can be taken; otherwise the plain moves.
     */
    public List<Candidate> findAllMoves(Board board, boolean whiteTurn) {
        List<Candidate> moves = new ArrayList<Candidate>();
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 9; col++) {
                byte piece = board.getField()[row][col];
                if (isPiece(piece) && isWhite(piece) == whiteTurn) {
                    // completeOnly is true, so a capture chain is listed only where it can go no
                    // further. search cannot be null here, because the square holds a piece and
                    // rulesFor never returns null.
                    Search search = newSearch(board, new Cell(row, col, piece), rulesFor(piece, whiteTurn), null, true, moves);
                    search.run(null, false);
                }
            }
        }
        // If one man can capture and ten pieces can only step, this loop finds the capture and the
        // ten steps are removed below.
        boolean captures = false;
        for (Candidate move : moves) {
            captures |= isCapture(move.getRouteToTarget());
        }
        if (captures) {
            for (Iterator<Candidate> it = moves.iterator(); it.hasNext();) {
                if (!isCapture(it.next().getRouteToTarget())) {
                    it.remove();
                }
            }
        }
        finishRoutes(moves);
        return moves;
    }

    /**
     * True when the piece on the cell has no move at all.
     */
    public boolean checkCell(Board board, Cell cell) {
        // An empty square or a code that is no piece makes newSearch return null, so this method
        // reports true for it.
        byte piece = board.getField()[cell.getRow()][cell.getCol()];
        List<Candidate> moves = new ArrayList<Candidate>();
        // A man is searched in the forward directions of its own side.
        Search search = newSearch(board, cell, rulesFor(piece, isWhite(piece)), null, false, moves);
        if (search != null) {
            search.run(null, false);
        }
        return moves.isEmpty();
    }

    /**
     * Codes 1 and 3 are the side isWhite reports and 4 and 12 the other side; rulesFor moves 3 and
     * 12 as kings.
     */
    private static boolean isPiece(byte type) {
        return type == 1 || type == 3 || type == 4 || type == 12;
    }

    private static boolean isWhite(byte type) {
        return type == 1 || type == 3;
    }

    private static boolean isCapture(List<Cell> route) {
        for (Cell cell : route) {
            if (cell.getType() >= CAPTURED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Kings all four directions and any distance; men the two forward ones of their side, as
     * MoveEngine.buildRoutes gives them.
     */
    private static Set<MoveRule> rulesFor(byte piece, boolean forward) {
        if (piece == 3 || piece == 12) {
            return EnumSet.of(MoveRule.canMoveUp, MoveRule.canMoveDown, MoveRule.canMoveLeft,
                    MoveRule.canMoveRight, MoveRule.canMoveMultipleSteps);
        }
        // For a man, forward true gives left and up (column and row decreasing), and false gives
        // down and right.
        return forward ? EnumSet.of(MoveRule.canMoveLeft, MoveRule.canMoveUp)
                : EnumSet.of(MoveRule.canMoveDown, MoveRule.canMoveRight);
    }

    /**
     * Null when the start holds no piece or there are no rules.
     */
    private Search newSearch(Board board, Cell start, Set<MoveRule> rules, Cell end, boolean completeOnly, List<Candidate> out) {
        // Returning null lets the entry points add nothing, rather than throw, when a Candidate
        // was left unset.
        if (board == null || start == null || rules == null) {
            return null;
        }
        byte piece = board.getField()[start.getRow()][start.getCol()];
        if (!isPiece(piece)) {
            return null;
        }
        Search search = new Search();
        search.before = board;
        search.work = new Board(board).getField();
        // the piece is lifted, so a king's capture may pass or end on its start square
        search.work[start.getRow()][start.getCol()] = EMPTY;
        // The start cell keeps the piece code, so every route begins with the moving piece.
        search.start = new Cell(start.getRow(), start.getCol(), piece);
        search.piece = piece;
        search.rules = rules;
        // far turns both the step and the capture into walks over any number of empty squares.
        search.far = rules.contains(MoveRule.canMoveMultipleSteps);
        search.end = end;
        search.completeOnly = completeOnly;
        search.out = out;
        return search;
    }

    /**
     * Depth-first search state for one piece. work changes during capture and is restored on the
     * way back, so one Search holds only one search at a time.
     */
    private static class Search {
        Board before;
        byte[][] work;
        Cell start;
        byte piece;
        Set<MoveRule> rules;
        boolean far;
        Cell end;
        // only captures that cannot go on (and plain moves)
        boolean completeOnly;
        List<Candidate> out;

        void run(MoveRule direction, boolean capturesOnly) {
            List<Cell> path = new ArrayList<Cell>();
            path.add(start);
            for (MoveRule rule : rules) {
                // canMoveMultipleSteps modifies reach and is no direction, so it is skipped.
                if (rule == MoveRule.canMoveMultipleSteps || (direction != null && rule != direction)) {
                    continue;
                }
                // Steps are tried even when a capture exists; findAllMoves removes them
                // afterwards.
                if (!capturesOnly) {
                    step(path, rule);
                }
                capture(path, start.getRow(), start.getCol(), rule);
            }
        }

        private byte at(int row, int col) {
            if (row < 0 || row > 9 || col < 0 || col > 8) {
                return OFF;
            }
            return work[row][col];
        }

        /**
         * Captured marks, OFF and EMPTY are not pieces, so only an unmarked piece of the other
         * side counts.
         */
        private boolean isOpponent(byte type) {
            return isPiece(type) && isWhite(type) != isWhite(piece);
        }

        private static int rowStep(MoveRule rule) {
            return rule == MoveRule.canMoveUp ? -1 : rule == MoveRule.canMoveDown ? 1 : 0;
        }

        private static int colStep(MoveRule rule) {
            return rule == MoveRule.canMoveLeft ? -1 : rule == MoveRule.canMoveRight ? 1 : 0;
        }

        private void step(List<Cell> path, MoveRule rule) {
            // A king at (5,4) moving up over empty (4,4) and (3,4), with something on (2,4), gives
            // [(5,4),(4,4)] and [(5,4),(4,4) as 0,(3,4)]. A man gives only the first.
            List<Cell> passed = new ArrayList<Cell>(path);
            int row = start.getRow() + rowStep(rule);
            int col = start.getCol() + colStep(rule);
            while (at(row, col) == EMPTY) {
                add(passed, row, col);
                if (!far) {
                    break;
                }
                passed.add(new Cell(row, col, EMPTY));
                row += rowStep(rule);
                col += colStep(rule);
            }
        }

        /**
         * Tries one capture from (row, col) in the rule's direction and, from each landing, the
         * captures after it. Returns true when a capture was found.
         */
        private boolean capture(List<Cell> path, int row, int col, MoveRule rule) {
            // A man 1 on (6,4) going up, with a 4 on (5,4) and (4,4) empty, gives
            // [(6,4,1),(5,4,36),(4,4,1)] once no further capture exists from (4,4).
            List<Cell> passed = new ArrayList<Cell>(path);
            int r = row + rowStep(rule);
            int c = col + colStep(rule);
            // A king may pass over empty squares up to the victim; a man must find the victim on
            // the next square.
            while (far && at(r, c) == EMPTY) {
                passed.add(new Cell(r, c, EMPTY));
                r += rowStep(rule);
                c += colStep(rule);
            }
            byte victim = at(r, c);
            if (!isOpponent(victim)) {
                return false;
            }
            int victimRow = r;
            int victimCol = c;
            passed.add(new Cell(r, c, CAPTURED + victim));
            // The victim is marked both in the route and on the grid, so the recursion below sees
            // it as a blocker.
            work[victimRow][victimCol] = (byte) (CAPTURED + victim);
            boolean found = false;
            r += rowStep(rule);
            c += colStep(rule);
            // Every empty square past the victim is a landing. A man takes only the first; a king
            // takes each one until something blocks.
            while (at(r, c) == EMPTY) {
                found = true;
                List<Cell> next = new ArrayList<Cell>(passed);
                next.add(new Cell(r, c, EMPTY));
                boolean more = false;
                // Further captures may go in any rule direction, even back, but the marked victim
                // stops a king from crossing it again.
                for (MoveRule each : rules) {
                    if (each != MoveRule.canMoveMultipleSteps) {
                        more |= capture(next, r, c, each);
                    }
                }
                // With completeOnly, a landing from which the chain goes on is not listed, because
                // the recursion lists the longer routes; otherwise every landing is listed.
                if (!more || !completeOnly) {
                    add(passed, r, c);
                }
                if (!far) {
                    break;
                }
                // Landings already passed become empty route cells for the landings further along.
                passed.add(new Cell(r, c, EMPTY));
                r += rowStep(rule);
                c += colStep(rule);
            }
            // Restores the victim for sibling branches and the caller. Without this, it would stay
            // marked for the directions tried later.
            work[victimRow][victimCol] = victim;
            return found;
        }

        private void add(List<Cell> path, int row, int col) {
            // With an end set, only routes landing exactly there are kept; the search itself still
            // runs in full.
            if (end != null && (end.getRow() != row || end.getCol() != col)) {
                return;
            }
            byte landed = piece;
            // A man 1 landing where row + col is 4, such as (0,4) or (2,2), becomes 3. A man 4
            // landing where it is 13, such as (9,4), becomes 12.
            if (piece == 1 && row + col == 4) {
                landed = 3;
            } else if (piece == 4 && row + col == 13) {
                landed = 12;
            }
            List<Cell> route = new ArrayList<Cell>(path);
            route.add(new Cell(row, col, landed));
            Candidate candidate = new Candidate();
            // All candidates share the search's before-board until finishRoutes replaces it.
            candidate.setInField(before);
            candidate.setPosition(start);
            candidate.setRouteToTarget(route);
            out.add(candidate);
        }
    }
}
