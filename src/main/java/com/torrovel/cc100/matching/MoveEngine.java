/*
 * Turns board taps into checked moves for the player and picks a reply for the other side, running
 * every search on AsyncTasks backed by thread pools. For the player, selectStart records a start
 * cell and selectEnd runs MovesTask to build routes to the tapped cell. onMovesComputed then
 * stores them in moves and selectedIndex for highlightRoute to paint, and requestValidation checks
 * a route against the capture rule through ValidateTask and onValidated. For the computer,
 * setPendingRequest(true) then requestMove runs ExpandTask, which turns each start and empty
 * target into a RouteTask on a MoveExecutor; ChooseMoveTask filters and scores the results and
 * hands one to the MoveCallback. busy is set when a search starts and cleared by onMovesComputed,
 * onValidated or ChooseMoveTask.deliver.
 */
package com.torrovel.cc100.matching;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;

import com.torrovel.cc100.R;
import com.torrovel.cc100.model.Board;
import com.torrovel.cc100.model.Candidate;
import com.torrovel.cc100.model.Cell;
import com.torrovel.cc100.model.MoveRule;
import com.torrovel.cc100.model.Piece;
import com.torrovel.cc100.logic.MoveCache;
import com.torrovel.cc100.handlers.MessageListener;
import com.torrovel.cc100.handlers.StatusListener;
import com.torrovel.cc100.utilities.DeviceUtils;
import com.torrovel.cc100.view.CheckView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MoveEngine {

	/**
	 * Routes found for the player's last start and end pair. highlightRoute indexes it with
	 * selectedIndex, so it must hold more than selectedIndex entries whenever selectedIndex is 0
	 * or more.
	 */
	private List<Candidate> moves;
	private Map<Integer, Piece> clickSpots;

	private int searchDepth = 2;

	/**
	 * Copy stored by setInitialBoard. ValidateTask checks the submitted route against it, and
	 * onValidated rebuilds currentBoard from it when the route breaks the capture rule.
	 */
	private Board initialBoard;
	private Board currentBoard;

	private static Paint whitePaint;
	private static Paint blackPaint;
	/**
	 * Field initialisers run before the constructor calls initPaints, so paint takes whitePaint as
	 * it stood then. setPlayerWhite assigns it again.
	 */
	private Paint paint = whitePaint;
	private static Paint greenPaint;
	private static Paint bluePaint;

	/**
	 * -1 means no route is selected. onMovesComputed sets 0 when exactly one route was found and
	 * leaves -1 when there are several.
	 */
	private int selectedIndex;
	private boolean multiple;
	private boolean ownTurn;
	private boolean enabled;
	private List<Candidate> forcedMoves;
	/**
	 * Gate for requestMove, which refuses to start unless this is true. ChooseMoveTask.deliver
	 * clears it once a move has been chosen.
	 */
	private boolean pendingRequest = false;
	private Cell startCell;
	private Cell endCell;
	private boolean busy = false;
	/**
	 * Also picks which pieces selectStart accepts (types 1 or 3 when true, 4 or 12 when false) and
	 * supplies the forward flag for the searches.
	 */
	private boolean playerWhite = true;

	private MoveCache moveCache = new MoveCache();
	private CheckView view;

	StatusListener validationListener;
	MessageListener messageListener;

	public MoveEngine(final CheckView view) {
		this.view = view;
		pendingRequest = false;

		initPaints();
	}

	/**
	 * Returns null when there are no targets, so collectJobs can skip pieces with nothing to move
	 * to. The start, the targets and the board are rebuilt through the Cell and Board copy
	 * constructors, so each job gets its own objects.
	 */
	private MoveJob createJob(Cell start, List<Cell> targets, Board board, boolean forward){
		MoveJob job = null;
		if(targets!=null && targets.size()>0){
			job = new MoveJob();
			List<Cell> ts = new ArrayList<Cell>(targets.size());
			for(Cell t : targets)
				ts.add(new Cell(t));

			job.targets = ts;
			job.board = new Board(board);
			job.forward = forward;
			final Cell s = new Cell(start);
			job.start = s;
		}
		return job;
	}

	/**
	 * Targets are every type-0 cell. With forward set, starts are the cells of types 1 and 3, and
	 * otherwise types 4 and 12. Each start with a non-empty target list becomes one job, and
	 * dispatchJob later turns each of its targets into a RouteTask.
	 */
	private List<MoveJob> collectJobs(Board board, boolean forward) {
		List<MoveJob> jobs = new ArrayList<MoveJob>();
		// empty cells are the targets
		List<Cell> targets = moveCache.findCells(board, (byte) 0);
		if (forward) {
			List<Cell> starts = moveCache.findCells(board, (byte) 1);
			MoveJob job;
			for(Cell c : starts){
				job = createJob(c, targets, board, forward);
				if(job!=null)
					jobs.add(job);
			}

			starts = moveCache.findCells(board, (byte) 3);
			for(Cell c : starts){
				job = createJob(c, targets, board, forward);
				if(job!=null)
					jobs.add(job);
			}
		} else {
			List<Cell> starts = moveCache.findCells(board, (byte) 4);
			MoveJob job;
			for(Cell c : starts){
				job = createJob(c, targets, board, forward);
				if(job!=null)
					jobs.add(job);
			}
			starts = moveCache.findCells(board, (byte) 12);
			for(Cell c : starts){
				job = createJob(c, targets, board, forward);
				if(job!=null)
					jobs.add(job);
			}
		}

		return jobs;
	}

	private CharSequence getText(int resource_id){
		return view.getContext().getText(resource_id);
	}

	/**
	 * Builds a label with a leading space, a column letter and a row number: x=2, y=3 gives " C7",
	 * since '9'+1-3 is '7'. y=0 is written as "10", so x=0, y=0 gives " A10".
	 */
	private String coordinateLabel(int x, int y) {

		StringBuffer sb = new StringBuffer(" ");
		sb.append((char) ('A' + x));

		if (y == 0)
			sb.append("10");
		else
			sb.append((char) ('9' + 1 - y));

		return sb.toString();
	}

	/**
	 * toRow and toCol map a screen square to board indices, and only squares where x+y is odd are
	 * used. For example x=3, y=0 gives row 9-(12/2)=3 and col (3+0-1)/2=1, and x=0, y=1 gives row
	 * 5, col 0.
	 */
	private int toRow(int x, int y) {
		return 9 - ((x - y + 9) / 2);
	}

	/**
	 * A route crowns when it starts on type 1 and ends on a type-3 cell, or starts on 4 and ends
	 * on 12. It reads the first and last cell, so the route must not be empty.
	 */
	private boolean isPromotion(List<Cell> route) {
		final int start = route.get(0).getType();
		final int end = route.get(route.size()-1).getType();
		return (start == 1 && end == 3) ||
                (start == 4 && end == 12);
	}

	private int toCol(int x, int y) {
		return (x + y - 1) / 2;
	}

	// cells with a type above 32 count; types 12 and 3 (after removing the 32) count double
	private int scoreCaptures(List<Cell> route) {

		int score = 0;
		// A route with cell types 1, 33, 0 and 44 scores 30: 33 gives 10, and 44 becomes 12 after
		// subtracting 32, which gives 20.
		for (Cell c : route) {
			if (c.getType() > 32) {
				int type = c.getType() - 32;
				if (type != 12 && type != 3)
					score += 10;
				else
					score += 20;
			}
		}

		return score;
	}

	/**
	 * Keeps only the crowning routes, but returns the input list itself when none crowns, so the
	 * result is never empty for non-empty input.
	 */
	private List<Candidate> keepPromotions(List<Candidate> candidates){
		List<Candidate> kept = new ArrayList<Candidate>();
		for(Candidate candidate : candidates){
			if(isPromotion(candidate.getRouteToTarget()))
				kept.add(candidate);
		}
		if(kept.size()>0)
			return kept;

		return candidates;
	}

	/**
	 * Sets each route's weight to its scoreCaptures as a side effect. Returns the input when every
	 * score is 0.
	 */
	private List<Candidate> keepHeaviest(List<Candidate> candidates){
		List<Candidate> kept = new ArrayList<Candidate>();
		int max_weight = 0;
		for(Candidate candidate : candidates){
			int weight = scoreCaptures(candidate.getRouteToTarget());
			candidate.setWeight(weight);
			if(weight> max_weight){
				max_weight = weight;
			}
		}
		// Ties are all kept: weights 20, 30 and 30 keep the two routes of 30. When the heaviest
		// score is 0, kept stays empty and the original list comes back.
		if(max_weight>0){
			for(Candidate candidate : candidates){
				if(candidate.getWeight()>0 && (candidate.getWeight()==max_weight)){
					kept.add(candidate);
				}
			}
		}
		if(kept.size()>0)
			return kept;

		return candidates;
	}

	/**
	 * nextInt would throw on size 0. The shown callers reach this only with non-empty lists.
	 */
	private Candidate pickRandom(List<Candidate> candidates) {
		Random r = new Random();
		return candidates.get(r.nextInt(candidates.size()));
	}

	/**
	 * True when no cell type is above 32, meaning the route captures nothing; an empty route also
	 * gives true.
	 */
	private boolean allSimpleSteps(List<Cell> route) {
		for (Cell c : route) {
			if (c.getType() > 32)
				return false;
		}
		return true;
	}

	/**
	 * The four paints are static, so each new MoveEngine replaces those shared by every instance.
	 * The moveCache created by the field initialiser is replaced as well.
	 */
	private void initPaints() {
		whitePaint = new Paint();
		whitePaint.setStyle(Paint.Style.FILL);
		whitePaint.setColor(Color.WHITE);

		blackPaint = new Paint();
		blackPaint.setStyle(Paint.Style.FILL);
		blackPaint.setColor(Color.BLACK);

		moveCache = new MoveCache();

		greenPaint = new Paint();
		greenPaint.setStyle(Paint.Style.FILL);
		greenPaint.setColor(Color.GREEN);
		bluePaint = new Paint();
		bluePaint.setStyle(Paint.Style.FILL);
		bluePaint.setColor(Color.BLUE);

		selectedIndex = -1;
		multiple = false;
		ownTurn = true;
		enabled = true;
	}

	/**
	 * moves must be non-null whenever selectedIndex >= 0. Cells on the selected route get green or
	 * blue, and the XOR swaps the two colours when it is not the player's turn.
	 */
	public Paint highlightRoute(int row, int col, Paint p) {
		if (selectedIndex >= 0) {
			final Candidate selected = moves.get(selectedIndex);
			final List<Cell> route = selected.getRouteToTarget();
			Paint highlightPaint = null;
			// The row is derived as (row-col+9)/2 and the column through toCol. For example row=1,
			// col=0 gives iy=5, ix=0, and the paint changes only when a route cell sits at exactly
			// that index pair.
			final int iy = (row - col + 9) / 2;
			final int ix = toCol(row, col);

			for (Cell c : route) {
				if (c.getRow() == iy && c.getCol() == ix) {
					// With playerWhite true and ownTurn true the expression is true, so green is
					// used. Flipping either flag alone gives blue.
					if (playerWhite ^ !ownTurn) {
						highlightPaint = greenPaint;
					} else {
						highlightPaint = bluePaint;
					}
				}
			}
			if (null != highlightPaint)
				return highlightPaint;
		}
		return p;
	}

	public Board getCurrentBoard() {
		return currentBoard;
	}



	/**
	 * Runs a full search: one RouteTask for every start and empty target of the side given by
	 * forward, run on the executor given. It then keeps only finished capture routes with the most
	 * captures. The executor is shut down here, so each call needs a fresh one from
	 * ExecutorPool.newExecutor.
	 */
	public List<Candidate> computeMoves(MoveExecutor executor, Candidate anchor, Boolean forward) {

		List<Candidate> completeCaptures  = new ArrayList<Candidate>();
		List<MoveJob> jobs = null;

		synchronized (this) {
			jobs = collectJobs(anchor.getInField(), forward);
		}

		// null rather than an empty list when the side has no start with a free target. pickBest
		// checks for this before using the result.
		if(jobs==null || jobs.size() <1)
			return null;

		for(MoveJob job : jobs)
			dispatchJob(job, executor);

		// shutdown lets queued tasks finish but accepts no new ones, which is what allows
		// awaitTermination to return once every RouteTask is done.
		executor.shutdown();

		try {
			// Waits at most 60 seconds and ignores an interrupt, so the results read next hold
			// whatever addUnique had stored by then.
			executor.awaitTermination(60, TimeUnit.SECONDS);
		} catch (InterruptedException e) {

		}

		List<Candidate> candidates = executor.getResults();

		boolean hasTakes = false;
		if(candidates.size()>0){
			for(Candidate candidate : candidates){
				if(!allSimpleSteps(candidate.getRouteToTarget())){
					if(candidate!=null && candidate.getInField()!=null && candidate.getRouteToTarget()!=null){
						// A capture route is complete when findFollowUps offers nothing more from
						// its end position, or offers only non-capturing steps.
						List<Candidate> followUps = moveCache.findFollowUps(candidate.getInField(), candidate.getRouteToTarget(), forward);
						hasTakes = false;
						boolean captureEnded = followUps==null || followUps.size()<1;
						if(!captureEnded){
							for(Candidate cc: followUps){
								hasTakes = !allSimpleSteps(cc.getRouteToTarget());
								if(hasTakes){
									break;
								}
							}
							if(!hasTakes){
								captureEnded = true;
							}
						}
						if( captureEnded){
							completeCaptures.add(candidate);
						}
					}
				}
			}
		}

		// Among complete captures, keeps those with the highest countCaptures. For example counts
		// 1, 2 and 2 keep the two routes with 2.
		if(completeCaptures.size()>0){
			int max = 0;
			for(int i=0; i<completeCaptures.size(); i++){
				final Candidate c = completeCaptures.get(i);
				if(!allSimpleSteps(c.getRouteToTarget())){
					final int l = DeviceUtils.countCaptures(c.getRouteToTarget());
					if(l>max){
						max = l;
					}
				}
			}
			final List<Candidate> mostCaptures = new ArrayList<Candidate>();

			for(int i=0; i<completeCaptures.size(); i++){
				final Candidate c = completeCaptures.get(i);
				final int l = DeviceUtils.countCaptures(c.getRouteToTarget());
				if(max == l){
					mostCaptures.add(c);
				}
			}
			candidates = mostCaptures;
		}

		// when no route passes the filter, all routes found are returned
		return candidates;
	}

	/**
	 * Every RouteTask of one job gets the same start Cell and Board objects that createJob built
	 * for that job.
	 */
	private void dispatchJob(MoveJob job, MoveExecutor executor){
		if(job.targets!=null && job.targets.size()>0){
			for(Cell target : job.targets){
				RouteTask task = new RouteTask(job.start, target, job.board, job.forward);
				executor.submitJob(task);
			}
		}
	}

	/**
	 * Reads the type from the board, not from the Cell. Types 12 and 3 get all four directions and
	 * multi-step moves in buildRoutes.
	 */
	private boolean isKingCell(Cell c, Board board){
		return (board.getField()[c.getRow()][c.getCol()] == 12)
				|| (board.getField()[c.getRow()][c.getCol()] == 3);
	}

	/**
	 * Seeds a Candidate whose route holds only the start cell and asks moveCache for routes to end
	 * under its direction rules. If nothing is found, it retries one direction at a time.
	 */
	private List<Candidate> buildRoutes(Cell start, Cell end, Board board, Boolean forward)  {

		// A start without an end yields null, which onMovesComputed reports by asking for a finish
		// cell. A null start yields an empty list.
		if(start!=null && end==null) return null;

		final List<Candidate> routes = new ArrayList<Candidate>();
		if(start!=null && end!=null){
			final Candidate c = new Candidate();
			c.setCanMove(true);
			c.setInField(board);
			c.setPosition(start);
			final boolean isKing = isKingCell(start, board);
			c.setRouteToTarget(new ArrayList<Cell>());
			c.getRouteToTarget().add(c.getPosition());

			if(isKing){
				c.setRules(EnumSet.of(MoveRule.canMoveDown, MoveRule.canMoveLeft, MoveRule.canMoveRight, MoveRule.canMoveUp));
				c.getRules().add(MoveRule.canMoveMultipleSteps);
			}else {
				// Non-king pieces get two directions: left and up when forward, down and right
				// otherwise.
				MoveRule r1 = forward ? MoveRule.canMoveLeft: MoveRule.canMoveDown;
				MoveRule r2 = forward ? MoveRule.canMoveUp: MoveRule.canMoveRight;
				c.setRules(EnumSet.of(r1, r2));
			}

			moveCache.findRoutes(end, c, routes, false);
			c.setCanMove(true);

			// nothing found: try one direction at a time
			if(routes.size()<1){
				// Retry order when forward: up, then left, then, for kings only, down and right.
				// Otherwise it is down, right, then up and left for kings. The retries stop at the
				// first direction that yields a route.
				if(forward){
					c.setRules(EnumSet.of(MoveRule.canMoveUp));
					if(isKing)
						c.getRules().add(MoveRule.canMoveMultipleSteps);

					moveCache.findRoutesInDirection(MoveRule.canMoveUp , end, c, routes);

					if(routes.size()<1){

						c.setRules(EnumSet.of(MoveRule.canMoveLeft));
						if(isKing)
							c.getRules().add(MoveRule.canMoveMultipleSteps);

						moveCache.findRoutesInDirection(MoveRule.canMoveLeft , end, c, routes);
					}

					if(isKing && routes.size()<1){
						c.setRules(EnumSet.of(MoveRule.canMoveDown));
						if(isKing)
							c.getRules().add(MoveRule.canMoveMultipleSteps);

						moveCache.findRoutesInDirection(MoveRule.canMoveDown , end, c, routes);

						if(routes.size()<1){
							c.setRules(EnumSet.of(MoveRule.canMoveRight));
							if(isKing)
								c.getRules().add(MoveRule.canMoveMultipleSteps);
							moveCache.findRoutesInDirection(MoveRule.canMoveRight , end, c, routes);
						}
					}
				}else{
					c.setRules(EnumSet.of(MoveRule.canMoveDown));
					if(isKing)
						c.getRules().add(MoveRule.canMoveMultipleSteps);

					moveCache.findRoutesInDirection(MoveRule.canMoveDown , end, c, routes);

					if(routes.size()<1){

						c.setRules(EnumSet.of(MoveRule.canMoveRight));
						if(isKing)
							c.getRules().add(MoveRule.canMoveMultipleSteps);
						moveCache.findRoutesInDirection(MoveRule.canMoveRight , end, c, routes);
					}
					if(isKing && routes.size()<1){
						c.setRules(EnumSet.of(MoveRule.canMoveUp));
						if(isKing)
							c.getRules().add(MoveRule.canMoveMultipleSteps);

						moveCache.findRoutesInDirection(MoveRule.canMoveUp , end, c, routes);

						if(routes.size()<1){
							c.setRules(EnumSet.of(MoveRule.canMoveLeft));
							if(isKing)
								c.getRules().add(MoveRule.canMoveMultipleSteps);
							moveCache.findRoutesInDirection(MoveRule.canMoveLeft , end, c, routes);
						}
					}
				}
			}

		}

		moveCache.finishRoutes(routes);
		return routes;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public void setCurrentBoard(Board currentBoard) {
		this.currentBoard = currentBoard;
	}

	public void setMoves(List<Candidate> moves) {
		this.moves = moves;
	}

	public void setClickSpots(Map<Integer, Piece> clickSpots) {
		this.clickSpots = clickSpots;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	/**
	 * Clears any earlier selection first, so a tap that is not on one of the player's own pieces
	 * leaves nothing selected and returns false.
	 */
	public boolean selectStart(int x, int y) {

		if (currentBoard == null)
			return false;

		startCell = null;
		selectedIndex = -1;
		multiple = false;
		enabled = true;

		boolean valid_start = false;

		if (currentBoard != null && ((x + y) % 2) == 1) {
			int iy = toRow(x, y);
			int ix = toCol(x, y);

			// Rejects indices outside rows 0 to 9 and columns 0 to 8 before the field array is
			// read.
			if (iy > -1 && iy < 10 && ix > -1 && ix < 9) {
				if ((playerWhite && (currentBoard.getField()[iy][ix] == 1 || currentBoard
						.getField()[iy][ix] == 3))
						|| (!playerWhite && (currentBoard.getField()[iy][ix] == 4
						|| currentBoard.getField()[iy][ix] == 12)))

				{
					startCell = new Cell(iy, ix, currentBoard.getField()[iy][ix]);
					endCell = null;
					valid_start = true;
					view.invalidate();
					if(this.messageListener !=null)
						this.messageListener.onMessage(view.getContext().getText(R.string.youstartposition) +" "+ coordinateLabel(x, y)+view.getContext().getText(R.string.selectdestination));
				}
			}
		}
		return valid_start;
	}

	/**
	 * Runs only after setPendingRequest(true) and while not busy. busy is set before the task
	 * starts, so a second call returns false until ChooseMoveTask delivers. Moves are searched for
	 * the side opposite playerWhite.
	 */
	public boolean requestMove(final Board initialBoard,
							   final MoveCallback callback) {

		if(!pendingRequest || busy)
			return false;

		this.busy = true;

		// The anchor carries only the board. computeMoves reads nothing else from it.
		Candidate anchor = new Candidate();
		anchor.setInField(initialBoard);

		ExpandTask task = new ExpandTask(callback);
		task.execute(anchor, !playerWhite);

		return true;
	}

	public List<Candidate> getMoves() {
		return moves;
	}

	public void setInitialBoard(Board initialBoard) {
		this.initialBoard = new Board(initialBoard);
	}

	public void setForcedMoves(List<Candidate> forcedMoves) {
		this.forcedMoves = forcedMoves;
	}

	public void setPlayerWhite(boolean playerWhite) {
		this.playerWhite = playerWhite;
		paint = ((playerWhite) ? whitePaint : blackPaint);
	}

	/**
	 * A tap on a square where x+y is odd, with a start already chosen, is accepted when the square
	 * is empty or is the start itself. busy is then set and MovesTask is started; onMovesComputed
	 * clears busy when it delivers.
	 */
	public boolean selectEnd(int x, int y) {

		final int isWhite = (x + y) % 2;
		if (isWhite == 1) {
			int ey = toRow(x, y);
			int ex = toCol(x, y);
			if (startCell != null && (currentBoard.getField()[ey][ex] == 0
					|| (startCell.getRow()==ey && startCell.getCol()==ex))) {
				this.endCell = new Cell(ey, ex, currentBoard.getField()[ey][ex]);
				busy = true;
				if(messageListener !=null)
					messageListener.onMessage(String.valueOf(getText(R.string.movevalidating)));
				moves = new ArrayList<Candidate>();
				new MovesTask(new MovesCallback() {
					@Override
					public void onMoves(List<Candidate> route) {
						onMovesComputed(route);
					}
				}).
						execute(startCell, endCell, currentBoard, playerWhite);
				return true;
			}
		} else if (startCell != null) {
			startCell = null;
			view.invalidate();
			selectedIndex = -1;
			multiple = false;
			if(messageListener!=null)
				messageListener.onMessage(String.valueOf(getText(R.string.selectstartposition)));
			return true;
		}
		return false;
	}

	/**
	 * Runs on the UI thread via MovesTask. With no routes it clears the start. With one route it
	 * selects it, adopts its board as currentBoard and notifies the view without invalidating.
	 * With several it sets multiple and leaves the choice to setSelectedIndex.
	 */
	public void onMovesComputed(List<Candidate> route){
		busy = false;
		selectedIndex = -1;
		multiple = false;
		if (route == null) {
			if(messageListener !=null)
				messageListener.onMessage(""+getText(R.string.pleaseselectfinish));
			return;
		}

		moves = route;
		if (moves.size() < 1) {
			if(messageListener !=null)
				messageListener.onMessage(String.valueOf(getText(R.string.moveinvalid)));
			startCell = null;
			selectedIndex = -1;
			multiple = false;
		} else if (moves.size() == 1) {
			if(messageListener !=null)
				messageListener.onMessage(String.valueOf(getText(R.string.moveaccepted)));
			selectedIndex = 0;
			currentBoard = moves.get(0).getInField();
			currentBoard.checkTurn2Super(moves.get(0).getRouteToTarget());
			multiple = false;
			view.notifyValidMove();
			return;
		} else if (moves.size() > 1) {
			if(messageListener !=null)
				messageListener.onMessage(String.valueOf(getText(R.string.movemultiple)));
			multiple = true;
			selectedIndex = -1;
		}

		view.invalidate();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isBusy() {
		return busy;
	}

	public Cell getStart() {
		return startCell;
	}

	public void setPendingRequest(boolean pendingRequest) {
		this.pendingRequest = pendingRequest;
	}

	public Cell getEnd() {
		return endCell;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setOwnTurn(boolean ownTurn) {
		this.ownTurn = ownTurn;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Map<Integer, Piece> getClickSpots() {
		if(clickSpots==null)
			clickSpots = new HashMap<Integer, Piece>();
		return clickSpots;
	}

	public List<Candidate> getForcedMoves() {
		return forcedMoves;
	}


	public boolean hasMultiple() {
		return multiple;
	}

	public boolean isOwnTurn() {
		return ownTurn;
	}

	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

	/**
	 * The board checked is the one stored by setInitialBoard, so that must be called first. The
	 * route is wrapped in a Candidate for ValidateTask.
	 */
	public void requestValidation(Board initialBoard, List<Cell> moves1, StatusListener listener) {
		busy = true;
		if(messageListener !=null)
			messageListener.onMessage(String.valueOf(getText(R.string.movevalidating)));
		this.validationListener = listener;
		final Candidate candidate = new Candidate();
		candidate.setInField(this.initialBoard);
		candidate.setRouteToTarget(moves1);
		ValidateTask task = new ValidateTask();
		task.execute(candidate);
	}

	/**
	 * A non-null message means some available move captures more than the submitted route. In that
	 * case currentBoard is reset from initialBoard and the listener receives true.
	 */
	public void onValidated(CharSequence message){
		busy = false;

		if(message!=null) {

			if(messageListener !=null) {
				messageListener.onMessage(String.valueOf(message));
			}
			currentBoard = new Board(initialBoard);
		}

		if(validationListener !=null)
			validationListener.onStatus(message!=null);
	}

	/**
	 * A thread pool that gathers route lists from finished RouteTasks into results, dropping
	 * duplicates. It holds back the submitting thread through waiting and available, and keeps
	 * rejected tasks in overflow.
	 */
	public class MoveExecutor extends ThreadPoolExecutor {

		final Lock lock = new ReentrantLock();
		final Condition available  = lock.newCondition();
		List<Candidate> results = new ArrayList<Candidate>();
		/**
		 * Guarded by lock. submitJob waits while it is true, and afterExecute clears it after
		 * reading a task's result.
		 */
		boolean waiting = false;

		/**
		 * Tasks the pool rejected. afterExecute resubmits them one at a time, the oldest first.
		 */
		private ArrayList<RouteTask> overflow;

		public MoveExecutor(int corePoolSize, int maximumPoolSize,
				int keepAliveTime, BlockingQueue<Runnable> workQueue) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS,  workQueue);
			if(overflow==null){
				overflow = new ArrayList<RouteTask>();
			}
		}

		/**
		 * Under the results lock, adds each route of more than one cell unless sameRoute matches
		 * it to a stored route. Routes added earlier in the same call count too, so a list holding
		 * the same route twice adds it once.
		 */
		private void addUnique(List<Candidate> source){

			boolean dupe = false;
			synchronized (results) {
			if(source!= null && source.size()>0){
				for(Candidate candidate : source){
					dupe = false;
					if(candidate!=null){
						List<Cell> cells = candidate.getRouteToTarget();
						if(cells !=null && cells.size()>1){
							if(results.size()>0){
								dupe = false;
								for(Candidate r: results){
									dupe = sameRoute(cells, r.getRouteToTarget());
									if(dupe)
										break;
								}
								if(!dupe)
									results.add(candidate);
							}else{
								results.add(candidate);
							}
						}
					}
				}
				}
			}
		}

		/**
		 * Routes match only when their lengths are equal and every position has the same row, col
		 * and type. [(2,1,1),(3,1,0)] and [(2,1,1),(3,1,33)] differ at the second cell.
		 */
		private boolean sameRoute(List<Cell> a, List<Cell> b){
			boolean dupe = false;

			int al = a.size();
			int bl = b.size();

			if(al==bl){
				Cell ac, bc;

				dupe = true;
				for(int i=0; i<al; i++){
					ac = a.get(i);
					bc = b.get(i);
					if(ac.getCol() != bc.getCol() || ac.getRow() != bc.getRow()  || ac.getType() != bc.getType()){
						dupe = false;
						break;
					}
				}
			}
			return dupe;
		}

		public List<Candidate> getResults(){
			return results;
		}

		/**
		 * Blocks the caller, under lock, while waiting is set. waiting is raised here when the
		 * pool has fewer threads than the queue has tasks.
		 */
		public <T> Future<Candidate> submitJob(RouteTask task) {
			lock.lock();

			try {
				if(this.getPoolSize()<this.getQueue().size())
					waiting = true;

				while (waiting) {
					available.await();
				}

					try {
						super.submit(task);
					} catch (RejectedExecutionException ree) {
						// Raising waiting makes the next submitJob call block until a task
						// completes and afterExecute signals.
						overflow.add(task);
						waiting = true;// resubmitted from afterExecute
					}

			} catch (InterruptedException ie) {
				System.out.println("Could not suspend thread " + Thread.currentThread().getName());
			}finally {
				lock.unlock();
			}
			// Always returns null: the Future from submit is dropped, and results are read only
			// through afterExecute and getResults.
			return null;
		}


		/**
		 * submit wraps each RouteTask in a FutureTask, so r is a Future whose get returns the list
		 * from buildRoutes.
		 */
		@Override
		protected void afterExecute(Runnable r, Throwable t) {

			super.afterExecute(r, t);

			if (t == null
					&& r instanceof Future<?>
							&& ((Future<?>) r).isDone()) {
				try {
					Object result = ((Future<?>) r).get();
					if(result!=null){
						List<Candidate> list = (List<Candidate>)result;
						if(list.size()>0)
							addUnique(list);
					}
					// Cleared only after get returns without an exception, so any blocked
					// submitJob calls can go on.
					lock.lock();
					try {
						waiting = false;
						available.signalAll();
					} finally {
						lock.unlock();
					}
				} catch (CancellationException ce) {
					t = ce;
				} catch (ExecutionException ee) {
					t = ee.getCause();
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt(); // ignore/reset
				}
			}

			// Feeds one held-back task back through submitJob after each completion, whatever its
			// outcome.
			if(overflow!=null && overflow.size()>0)
				submitJob(overflow.remove(0));
		}

	}

	/**
	 * What ExpandTask hands to its onPostExecute. expand passes null for jobs.
	 */
	private class SearchResult {

		List<Candidate> moves;
		List<MoveJob> jobs;
		boolean forward;

		SearchResult(List<Candidate> moves, List<MoveJob> jobs,
				boolean forward) {
			this.moves = moves;
			this.jobs = jobs;
			this.forward = forward;
		}
	}

	/**
	 * value holds the best route score found, and positive whether any of those routes captured.
	 */
	private class Score {
		int value;
		boolean positive;
		Score() {
		}
		Score(int value, boolean positive) {
			this.value = value;
			this.positive = positive;
		}
	}

	/**
	 * One start cell with every empty target it may try to reach, on its own board copy.
	 */
	private class MoveJob {
		Cell start;
		List<Cell> targets;
		Board board;
		boolean forward;
	}

	interface MovesCallback {
		public void onMoves(List<Candidate> route);
	}

	public interface  MoveCallback {
		public void onMove(Candidate route);
	}

	/**
	 * Creates a fresh executor for each search, since computeMoves and scoreCandidate shut down
	 * the one they use. Each has 20 threads, a 5-second keep-alive and a queue of 10000 slots, and
	 * every one is kept in pools.
	 */
	class ExecutorPool {

		private List<MoveExecutor> pools;

		public ExecutorPool() {
			pools = new ArrayList<MoveExecutor>();
		}

		public MoveExecutor newExecutor() {
			MoveExecutor pool = new MoveExecutor(20, 20, 5,
					new ArrayBlockingQueue<Runnable>(10000));
			pools.add(pool);
			return pool;
		}
	}

	/**
	 * Background step of requestMove. It finds every complete move for the side given by forward
	 * and passes them to ChooseMoveTask with the same ExecutorPool.
	 */
	class ExpandTask extends AsyncTask {
		private MoveCallback callback;

		ExecutorPool pool;

		public ExpandTask(MoveCallback callback) {
			super();
			this.callback = callback;
			pool = new ExecutorPool();
		}

		protected SearchResult expand(Object... objects) {
			final Candidate anchor = (Candidate) objects[0];
			boolean forward = (Boolean) objects[1];

			MoveExecutor moves_worker = pool.newExecutor();
			List<Candidate> moves = computeMoves(moves_worker, anchor, forward);
			return new SearchResult(moves, null, forward);
		}

		/**
		 * result.moves may be null when the side has no move. choose then returns null and the
		 * callback receives null.
		 */
		protected void deliver(SearchResult result) {
			super.onPostExecute(result);
			new ChooseMoveTask(callback, pool).execute(result.moves,
					(Boolean) result.forward);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			deliver((SearchResult) result);
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return expand(objects);
		}
	}

	/**
	 * Runs buildRoutes for the player's start and end off the UI thread and hands the list, or
	 * null, to the MovesCallback.
	 */
	class MovesTask extends AsyncTask {

		private MovesCallback callback;

		public MovesTask(MovesCallback callback) {
			super();
			this.callback = callback;
		}

		protected List<Candidate> compute(Object... objects) {
			final List<Candidate> moves;
			final Cell startCell = (Cell)objects[0];
			final Cell endCell = (Cell)objects[1];
			final Board board = (Board)objects[2];
            final Boolean forward = (Boolean)objects[3];

			synchronized (this){
				moves = buildRoutes(startCell, endCell, board, forward);
			}
			return moves;
		}

		protected void deliver(List<Candidate> route) {
			super.onPostExecute(route);
			callback.onMoves(route);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object route) {
			deliver((List<Candidate>) route);
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return compute(objects);
		}
	}

	/**
	 * Checks the player's submitted route against every move available on initialBoard. It returns
	 * a message only when another move captures more.
	 */
	class ValidateTask extends AsyncTask {

		public ValidateTask() {
			super();
		}

		protected CharSequence validate(Object... objects) {
			boolean isError = false;
			CharSequence msg = null;
			List<Candidate> checkMoves;

				synchronized (this){
				final Candidate candidate = (Candidate) objects[0];
				checkMoves = moveCache.findAllMoves(candidate.getInField(), playerWhite);
				if(candidate!=null && candidate.getInField()!=null && candidate.getRouteToTarget()!=null){
					// The message picked depends on whether the submitted route captures anything,
					// but it is returned only when isError is set below.
					if(allSimpleSteps(candidate.getRouteToTarget())){
						msg = getText(R.string.pleasedoenforced);
					} else {
						msg = getText(R.string.pleasedoenforcedmax);
					}
				}else {
					msg = null;
				}
				if(checkMoves !=null && checkMoves.size()>0){
					int max = 0;
					for(int i=0; i<checkMoves.size(); i++){
						final Candidate c = checkMoves.get(i);
						if(!allSimpleSteps(c.getRouteToTarget())){
							final int l = DeviceUtils.countCaptures(c.getRouteToTarget());
							if(l>max){
								max = l;
							}
						}
					}
					
					// A message comes back only when some available move captures more than the
					// submitted route. forcedMoves then holds every move with that maximum.
					if(max > DeviceUtils.countCaptures(candidate.getRouteToTarget())){
						isError = true;
						forcedMoves = new ArrayList<Candidate>();
						for(int i=0; i<checkMoves.size(); i++){
							final Candidate c = checkMoves.get(i);
							final int l = DeviceUtils.countCaptures(c.getRouteToTarget());
							if(max == l){
								forcedMoves.add(c);
							}
						}
					}
				}
			}
			return isError?msg:null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object o) {
			deliver((CharSequence)o);
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return validate(objects);
		}

		protected void deliver(CharSequence msg) {
			super.onPostExecute(msg);
			onValidated(msg);
		}
	}



	/**
	 * Picks the computer's move from the complete moves that ExpandTask found, scoring the
	 * opponent's replies and, for some candidates, the answers to those replies.
	 */
	class ChooseMoveTask extends AsyncTask {

		private MoveCallback callback;
		private ExecutorPool pool;

		public ChooseMoveTask(MoveCallback callback, ExecutorPool pool) {
			super();
			this.callback = callback;
			this.pool = pool;
		}

		/**
		 * Scores the replies of the side given by forward on the board after candidate, using a
		 * new executor. The depth argument is not read.
		 */
		private Score scoreCandidate(ExecutorPool pool, Candidate candidate, boolean forward, int depth){
			Score score = new Score();
			List<Candidate> cc = new ArrayList<Candidate>();
			List<MoveJob> jobs = null;
			MoveExecutor executor = pool.newExecutor();

			synchronized (this) {
				jobs = collectJobs(candidate.getInField(), forward);
			}

			if (jobs != null && jobs.size() > 0) {
				for(MoveJob job : jobs)
					dispatchJob(job, executor);

			executor.shutdown();

			try {
				executor.awaitTermination(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {}
			cc = executor.getResults();
			score = scoreRoutes(cc);
			} else{
				score.positive = false;
				score.value = 100000;
			}
			return score;
		}

		/**
		 * Each route scores 5 if it crowns, plus its scoreCaptures, and the Score keeps the
		 * maximum. It is positive if any scoreCaptures was above 0: a crowning route with one
		 * type-33 cell gives 15. An empty list gives 0 and is not positive.
		 */
		private Score scoreRoutes(List<Candidate> routes){
			Score s = new Score();
			int value = 0;
			int best = 0;
			int captureScore = 0;
			for(Candidate cc: routes){

				//scoring
				value = isPromotion(cc.getRouteToTarget())? 5: 0;
				captureScore = scoreCaptures(cc.getRouteToTarget());
				value += captureScore;
				if(captureScore > 0)
					s.positive = true;

				if(best<value)
					best = value;
			}

			s.value = best;
			return s;
		}

		/**
		 * Called with forward set to the opponent's side. Each candidate is weighted by how well
		 * the opponent can reply. Candidates the opponent can capture after are looked at one move
		 * further and kept only if every reply can be answered with a capture.
		 */
		private Candidate pickBest(ExecutorPool pool, final List<Candidate> candidates, boolean forward){

			//choose best
			Candidate cc = null;
			if (candidates != null && candidates.size() > 0) {

				Score s = new Score();

				Map<Integer,List<Candidate>> weighted = new HashMap<Integer,List<Candidate>>();
				Map<Integer,List<Candidate>> negative_weights = new HashMap<Integer,List<Candidate>>();

				List<Candidate> list;
				int key;

				for(Candidate candidate : candidates){
					s = scoreCandidate(pool, candidate, forward, 1);
					candidate.setWeight(s.value);

					// A capturing reply gives a negative key. For example replies capturing one
					// type-33 piece give value 10 and key -10, and replies that only crown give
					// key 5.
					key = s.positive? -candidate.getWeight(): candidate.getWeight();
					list = negative_weights.get(key) == null? new ArrayList<Candidate>(): negative_weights.get(key);
					list.add(candidate);
					negative_weights.put(key, list);
					// weighted points each value at the list for that candidate's key, so a value
					// reached both by capturing and by non-capturing replies maps to whichever
					// list was stored last.
					weighted.put(candidate.getWeight(), list);
				}

				// look one move further for the candidates with a negative key
				List<Candidate> results = new ArrayList<Candidate>();

				TreeMap<Integer, List<Candidate>> sorted = new TreeMap<Integer, List<Candidate>>( negative_weights);
				Set<Integer> st = sorted.keySet();
				List<Candidate> candies;
				List<Candidate> data;

				for(Integer i: st){
					candies = sorted.get(i);
					if(candies!=null && i<0){
						for(Candidate candidate : candies){
							// data holds the opponent's replies after this candidate. cc2 then
							// holds this side's answers to each reply, searched with !forward.
							data = computeMoves(pool.newExecutor(), candidate, forward);
							if(data!=null){
								List<Score> sl = new ArrayList<Score>();
								for(Candidate cx: data){
									final List<Candidate> cc2 = computeMoves(pool.newExecutor(), cx, !forward);
									if(cc2!=null){
										s = scoreRoutes(cc2);
										sl.add(s);
									}
								}

								// kept only when every answer scores positive
								List<Candidate> accepted = new ArrayList<Candidate>();
								boolean ok = true;
								for(Score score1: sl){
									if(!score1.positive){
										ok = false;
										break;
									}
									// The weight ends as the last answer's value plus the negative
									// key: a key of -10 with an answer worth 30 gives 20. The
									// candidate is added once per answer.
									candidate.setWeight(score1.value+i);
									accepted.add(candidate);
								}

								if(ok)
									results.addAll(accepted);
							}
						}
					}
				}

				int max2 = -200;
				int min2 =  200;
				for(Candidate rr : results){
					if(rr.getWeight()>max2)
						max2 = rr.getWeight();
					if(rr.getWeight()<min2)
						min2 = rr.getWeight();
				}

				List<Candidate> candidates2 =	new ArrayList<Candidate>();
				// A look-ahead result with positive weight wins. For example weight 20 beats a
				// non-capturing candidate with key 5.
				if(max2>0){
					for(Candidate rr : results){
							if(rr.getWeight()==max2){
								candidates2.add(rr);
							}
					}
				}else{
					// Otherwise the smallest non-negative key is taken, meaning the candidate
					// whose opponent replies score lowest without capturing.
					Map<Integer,List<Candidate>> sorted2 = new TreeMap<Integer,List<Candidate>>(weighted);
					Set<Integer> st2 = sorted2.keySet();
					Integer key2 = null;
					for(Integer i: st2){
						if(i>=0){
						key2 = i;
						break;
						}
					}

					if(key2!=null)
					candidates2	= sorted2.get(key2);
				}

				// When neither step finds anything, such as every key being negative with no
				// look-ahead success, the choice falls back to a random candidate.
				if(candidates2 !=null && candidates2.size()>0){
					if(candidates2.size()>1)
						cc = pickRandom(candidates2);
					else
						cc = candidates2.get(0);
				}else{
					cc = pickRandom(candidates);
				}
			}
			return cc;
		}
		
		protected Candidate choose(Object... objects) {
			final List<Candidate> candidates = (List<Candidate>) objects[0];
			final boolean forward = (boolean) objects[1];


			Candidate cc = null;
			if (candidates != null && candidates.size() > 0) {

				// Filters run in order: crowning routes, then highest scoreCaptures, then
				// look-ahead. Each filter returns its input when it would keep nothing.
				List<Candidate> candidates1 = keepPromotions(candidates);
				candidates1 = keepHeaviest(candidates1);

				if(candidates1.size()>1){
					// forward here is the side that moves, so !forward is the opponent whose
					// replies pickBest scores.
					cc = pickBest(pool, candidates1, !forward);
				} else if(candidates1.size()>0)
					cc = candidates1.get(0);
			}

			return cc;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Clears pendingRequest and busy only when a callback is present, then passes the move,
		 * which may be null.
		 */
		protected void deliver(Candidate result) {
			super.onPostExecute(result);
			if (callback != null) {
				pendingRequest = false;
				busy = false;
				callback.onMove(result);
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			deliver((Candidate) result);
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return choose(objects);
		}
	}

	/**
	 * One start-to-target search run on a MoveExecutor thread. Its list result is collected by
	 * afterExecute.
	 */
	class RouteTask implements Callable {
		Cell start, end;
		Board board;
		Boolean forward;

		RouteTask(Cell start, Cell end, Board board, Boolean forward) {
			this.start = start;
			this.end = end;
			this.board = board;
			this.forward = forward;
		}

		public List<Candidate> compute() {
			return buildRoutes(start, end, board, forward);
		}

		@Override
		public Object call() throws Exception {
			return compute();
		}
	}
}
