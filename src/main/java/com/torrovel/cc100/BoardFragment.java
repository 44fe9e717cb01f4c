/*
 * Keeps one game session on the board view in step with the realtime database and sends this
 * device's moves back to it. onResume calls attachListeners, which starts watchers for the session
 * node, this device's presence, the counterparty's presence, the chat channel and the device's
 * session pointer; onPause calls detachListeners, which removes them. Each session snapshot goes
 * through handleBoardSnapshot, which drops unchanged records, loads both profiles the first time
 * and then calls showBoardState to redraw and, when it applies, start a computer or background
 * move. Shared state sits in the AppState singleton (channel id, profiles, counterparty id, board
 * record) and in the last-seen cache fields here. The stop methods rebuild their database paths
 * from AppState, so they must run before those values change.
 */
package com.torrovel.cc100;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.torrovel.cc100.Callbacks.BoardCreatedCallback;
import com.torrovel.cc100.Callbacks.CompleteCallback;
import com.torrovel.cc100.Callbacks.CounterpartyCallback;
import com.torrovel.cc100.Callbacks.OnlineCallback;
import com.torrovel.cc100.Callbacks.RegisterCallback;
import com.torrovel.cc100.Callbacks.SessionCallback;
import com.torrovel.cc100.Callbacks.SwitchCallback;
import com.torrovel.cc100.handlers.MessageListener;
import com.torrovel.cc100.handlers.StatusListener;
import com.torrovel.cc100.matching.MoveEngine;
import com.torrovel.cc100.model.Board;
import com.torrovel.cc100.model.BoardRecord;
import com.torrovel.cc100.model.Candidate;
import com.torrovel.cc100.model.Cell;
import com.torrovel.cc100.model.ChallengeRequest;
import com.torrovel.cc100.model.ChatMessage;
import com.torrovel.cc100.model.DeviceRecord;
import com.torrovel.cc100.model.GameOptions;
import com.torrovel.cc100.model.GameState;
import com.torrovel.cc100.model.LookingRecord;
import com.torrovel.cc100.model.Profile;
import com.torrovel.cc100.model.Request;
import com.torrovel.cc100.model.UserProfile;
import com.torrovel.cc100.state.AppState;
import com.torrovel.cc100.utilities.DeviceUtils;
import com.torrovel.cc100.view.CheckView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class BoardFragment extends BaseFragment {

	private static final String TAG = "BoardFragment";

	/**
	 * Session listener with two flags. running is true while it is attached. ended makes
	 * onDataChange ignore snapshots and stops startBoardChecking from attaching it again.
	 * startBoardChecking attaches it only when both flags are false.
	 */
	abstract class SessionWatcher implements ValueEventListener {
		boolean ended;
		boolean running;

		public  SessionWatcher(boolean ended) {
			this.ended = ended;
			this.running = false;
		}

	}

	private CheckView board;

	/**
	 * Cache for isStateUnchanged: the board and route lists, state and party time-stamps of the
	 * last record that counted as changed. lastState is set to -1 before a session starts, so the
	 * first record differs unless its state is also -1.
	 */
	private List<Integer> lastBoardIds;
	private List<String> lastRouteIds;
	private int lastState;
	private long lastOTime;
	private long lastPTime;
	/**
	 * Move timeout in seconds, set by checkTimeout. It stays 0 until that happens and is set back
	 * to 0 whenever the session changes.
	 */
	private long moveTimeoutSeconds = 0L;
	private String sessionId;

    /**
     * The startOnlineChecking and stopOnlineChecking calls return the listener, which is stored
     * back here so the same instance can be removed later.
     */
    ValueEventListener lookingOnlineListener;
	private ValueEventListener connectionListener;
	private ValueEventListener cpOnlineListener;
	private ChildEventListener messageListener;
	/**
	 * One watcher per session id, kept for the fragment's life. A stopped watcher is reused on
	 * resume rather than a second one being added. The map is created in onActivityCreated.
	 */
	private Map<String, SessionWatcher> sessionWatchers;
	/**
	 * Written by markStopped, offerReward and onActivityCreated. ready is false while the reward
	 * dialog is open.
	 */
	private boolean stopped = false;
	private boolean ready = true;

	BoardActivity boardActivity;

	/**
	 * Runs once removeLookingEntries has worked through every entry and dropped this device's
	 * counterparties node.
	 */
	abstract class Continuation {
		public abstract void run();
	}

	/**
	 * The arguments are passed to SessionUpdateTask in this fixed order, and the callback receives
	 * the SessionData it produces.
	 */
	private void runMoveTask(String sessionId, String mover, String turn, Board currentBoard, List<Cell> moves, SessionDataCallback callback) {
		new SessionUpdateTask(callback).execute(sessionId, mover, turn, currentBoard, moves);
	}

	/**
	 * Needs a signed-in user, otherwise it leaves to counterparty selection. AppState stores the
	 * result of clone() on the deserialized record, and the later steps use that same instance.
	 */
	private void handleBoardSnapshot(@NonNull final DataSnapshot dataSnapshot) {
		if (currentUser.getUid() != null) {
			BoardRecord boardRecord;
			synchronized (dataSnapshot) {
				BoardRecord snapshotRecord = dataSnapshot.getValue(BoardRecord.class);
				boardRecord = snapshotRecord != null ? snapshotRecord.clone() : null;
			}
			AppState.getInstance().setBoardRecord(boardRecord);
			if (boardRecord != null) {
				// The on-air indicator follows W: any non-empty value means on air.
				if (boardRecord.getW() != null && boardRecord.getW().length() > 0)
					boardActivity.showOnAir();
				else
					boardActivity.showNotOnAir();
				// The first stop detaches the chat listener under the old channel id. If the old
				// id was null, that call does nothing, so the second stop runs under the new id
				// before messages are watched again.
				if (AppState.getInstance().getChannelId() == null ||
						AppState.getInstance().getChannelId() != null &&
								(AppState.getInstance().getChannelId().isEmpty()
										|| !AppState.getInstance().getChannelId().equals(boardRecord.getD()))) {
					// The chat listener is removed by the path of the current AppState channel id,
					// so it has to be detached before that id is replaced.
					stopMessagesChecking();
					AppState.getInstance().setChannelId(boardRecord.getD());
					stopMessagesChecking();
				}
				// An unchanged record stops here, so repeated snapshots with the same content are
				// not redrawn.
				if (!isStateUnchanged(boardRecord)) {
					// When the adapter reports hasMultiple, the record has already been cached by
					// isStateUnchanged but is not drawn. It is drawn only if a later record
					// differs again.
					if (!board.getBoardAdapter().hasMultiple()) {
						// Runs before the state branch, so it also runs for a record that carries
						// the delete mark.
						checkTimeout(boardRecord);
						// State 3 is the delete mark written by createNewGame on the previous
						// session.
						if (boardRecord.getS() != 3) {
							// Without an opponent profile, this device's looking entries are cleared
							// first. After that its own profile loads, then the counterparty's,
							// before the board is drawn.
							if (AppState.getInstance().getOpponentProfile() == null) {
								removeLookingEntries(new Continuation() {
									@Override
									public void run() {
										final String opponentKey = boardRecord.getP().getI().equals(getDeviceId())
												? boardRecord.getO().getE() : boardRecord.getP().getE();
										// The user's own account is read once by uid and stored as
										// the user profile before the opponent is looked at.
										database.child("accounts").child(currentUser.getUid()).addListenerForSingleValueEvent(
												new ValueEventListener() {
													@Override
													public void onCancelled(@NonNull DatabaseError databaseError) {
														Log.d(TAG, "loadDataFromDatabase cancelled = " + databaseError.getMessage());
													}

													@Override
													public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
														Log.d(TAG, "BoardR getProfile for party key = " + dataSnapshot.getKey() + " childrens count = " + dataSnapshot.getChildrenCount());
														UserProfile userProfile = dataSnapshot.getValue(UserProfile.class);
														AppState.getInstance().setUserProfile(userProfile);
														// A computer opponent has no stored account, so a
														// profile is built instead of loading one.
														if (DeviceUtils.isComputer(opponentKey)) {
															AppState.getInstance().setOpponentProfile(new UserProfile(true, getContext()));
															boardActivity.updatePlayers(getDeviceId(), boardRecord);
															BoardFragment.this.startCpOnlineChecking();
															startMessagesChecking();
															// After the computer profile is set, the device
															// registers for matching again. Only after
															// registration does it watch presence, which
															// re-marks the looking entry online each time the
															// connection comes back.
															registerLookingForMatch(new RegisterCallback() {
																@Override
																public void onRegistered() {
																	lookingOnlineListener = startOnlineChecking(lookingOnlineListener,
																			new OnlineCallback() {
																				@Override
																				public void onOnline() {
																					markLookingOnline();
																				}

																				@Override
																				public void onOffline() {
																				}
																			});

																}
															});
															// The board is drawn at once. It does not wait for
															// the registration callback.
															showBoardState(getDeviceId(), boardRecord);
														} else {
															// start counterparty profile watching
															database.child("accounts").child(opponentKey).addListenerForSingleValueEvent(
																	new ValueEventListener() {
																		@Override
																		public void onCancelled(@NonNull DatabaseError databaseError) {
																			Log.d(TAG, "loadDataFromDatabase cancelled = " + databaseError.getMessage());
																		}

																		@Override
																		public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
																			Log.d(TAG, "BoardR pwwgetProfile for cpparty key = " + dataSnapshot.getKey() + " childrens count = " + dataSnapshot.getChildrenCount());
																			UserProfile counterpartyProfile = dataSnapshot.getValue(UserProfile.class);
																			// A missing counterparty account draws nothing and
																			// leaves the opponent profile null, so the next
																			// changed record runs the whole loading chain again.
																			if (counterpartyProfile != null) {
																				AppState.getInstance().setOpponentProfile(counterpartyProfile);
																				boardActivity.updatePlayers(getDeviceId(), boardRecord);
																				BoardFragment.this.startCpOnlineChecking();
																				startMessagesChecking();
																				showBoardState(getDeviceId(), boardRecord);
																			}
																		}
																	});
														}
													}
												});
									}
								});
							} else {
								// Profiles are already known, so only the players and the board
								// are refreshed.
								boardActivity.updatePlayers(getDeviceId(), boardRecord);
								showBoardState(getDeviceId(), boardRecord);
							}
						} else { // state = delete mark
							// try to start another session
							stopBoardChecking(sessionId, true);
							checkDeviceSession(new SessionCallback() {
								@Override
								public void onNoSession() {
									leaveToCounterpartySelect();
								}

								@Override
								public void onSessionFound(String sessionId) {
									// Only the board and route caches are cleared here. lastState
									// and the time-stamps keep the values from the old session.
									BoardFragment.this.sessionId = sessionId;
									moveTimeoutSeconds = 0;
									lastBoardIds = null;
									lastRouteIds = null;
									// The new id has no entry in sessionWatchers, so a fresh
									// watcher is created. The old one was stopped as ended just
									// above.
									startBoardChecking(sessionId);
								}
							});

						}
					}
				}
			} else { // boardRecord == NULL
				// Clears this device's session pointer under du/<device>/<uid>/s. It leaves once
				// the write completes, whether or not the write succeeded.
				FirebaseDatabase.getInstance().getReference("du/" + getDeviceId() + "/" + currentUser.getUid() + "/s")
						.setValue("").addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						leaveToCounterpartySelect();
					}
				});
			}
		} else
			leaveToCounterpartySelect();
	}

	/**
	 * Called from the CheckView valid-move listener. requestValidation reports a Boolean. false
	 * sends the move as a result task with this device as mover and the counterparty as turn. true
	 * resets the board.
	 */
	private void submitMove(final Board newBoard, final List<Cell> selected) {
		board.getBoardAdapter().requestValidation(newBoard, selected, new StatusListener() {
			@Override
			public void onStatus(Boolean state) {
				if (!state) {
					runResultTask(sessionId, getDeviceId(), AppState.getInstance().getCounterpartyId(), newBoard, selected);
				} else
					board.reset();
			}
		});
	}

	/**
	 * Builds a challenge request with this user's id and R set to 1, and passes its JSON to
	 * createBoard together with the current channel id and the given W value.
	 */
	private void createNewGame(String counterpartyId, String counterpartyUid, boolean white, final String oldSessionId, String airId) {
		ChallengeRequest challengeRequest = new ChallengeRequest();
		challengeRequest.setU(AppState.getInstance().getUserProfile().getUserid());
		challengeRequest.setR(1);
		createBoard(getDeviceId(), counterpartyId, counterpartyUid, challengeRequest.toJson(), white, AppState.getInstance().getChannelId(), airId, new BoardCreatedCallback() {
			@Override
			public void onBoardCreated(String sessionKey) {
				// Once the new board exists, leftover moves and forced moves are cleared from the
				// adapter before the old session is marked.
				board.getBoardAdapter().setMoves(null);
				board.getBoardAdapter().setForcedMoves(null);
				// The old session is marked only when an id is given. Its S is set to 3, which
				// handleBoardSnapshot treats as the delete mark.
				if (oldSessionId != null && oldSessionId.length() > 0)
					FirebaseDatabase.getInstance().getReference("sessions/" + oldSessionId + "/s")
							.setValue(3).addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							Log.d(TAG, "BoardR  = " + BoardFragment.this.sessionId + " marked for deletion");
							// The server time-stamp is written to g only after the mark write
							// completes, whatever its outcome.
							FirebaseDatabase.getInstance().getReference("g").setValue(ServerValue.TIMESTAMP)
									.addOnCompleteListener(new OnCompleteListener<Void>() {
										@Override
										public void onComplete(@NonNull Task<Void> task) {
											Log.d(TAG, "BoardR Cleanup flag set");
										}
									});
						}
					});
			}
		});
	}

	/**
	 * Returns what requestMove returns. showBoardState starts no background move task when this is
	 * true. The callback runs with the computer as mover and this device as the side to move.
	 */
	private boolean tryAutoMove(MoveEngine adapter, Board currentBoard) {
		return adapter.requestMove(currentBoard, new MoveEngine.MoveCallback() {
			@Override
			public void onMove(final Candidate optionalCandidate) {
				if (optionalCandidate != null) {
					// The candidate's board applies checkTurn2Super along its route before it is
					// sent as a result task.
					optionalCandidate.getInField().checkTurn2Super(optionalCandidate.getRouteToTarget());
					runResultTask(sessionId, DeviceUtils.COMPUTER, getDeviceId(), optionalCandidate.getInField(),
							optionalCandidate.getRouteToTarget());
				} else {
					// With no candidate, a finished-game record is built and written at once
					// through updateSession.
					SessionData data = buildPlayerWonData(sessionId, DeviceUtils.COMPUTER, getDeviceId(), null, null);
					updateSession(data);
				}
			}
		});
	}

	/**
	 * ended = true marks the watcher ended, so startBoardChecking will not revive it. false only
	 * stops it, so the next attachListeners resumes it.
	 */
	private void stopBoardChecking(String sessionId, boolean ended) {
		// A null or empty id, or an id with no watcher, does nothing, so calling this before
		// startBoardChecking has no effect.
		if (sessionId != null && !sessionId.isEmpty()) {
			SessionWatcher watcher = sessionWatchers.get(sessionId);
			if (watcher != null) {
				Log.d(TAG, "BoardR stop board checking for " + sessionId);
				database.child("sessions").child(sessionId).removeEventListener(watcher);
				// A snapshot already in flight still reaches onDataChange, but the ended check
				// there drops it.
				watcher.ended = ended;
				watcher.running = false;
			}
		}
	}

	/**
	 * Returns true when the state matches and both player time-stamps are unchanged. It also
	 * returns true when a time-stamp moved but the board and route lists are equal. A different
	 * state returns false and caches the record's state, time-stamps and lists. The lists are
	 * copied so later edits to the record do not change the cache.
	 */
	private boolean isStateUnchanged(BoardRecord boardRecord) {
		// Example: cached state 1 and time-stamps P 100 and O 200. A record with S 1, P.D 100 and
		// O.D 250 fails the first test and caches 100 and 250. If its lists equal the cache it
		// returns true and is not drawn. If its S were 2, sameContent is skipped by the && and the
		// lists are cached again.
		int state = boardRecord.getS();
		// check more - board content and players both not changed
		boolean result = state == lastState
				&& boardRecord.getP().getD() == lastPTime && boardRecord.getO().getD() == lastOTime;
		if (!result) {
			// The state or one of or both player time-stamps were changed
			lastPTime = boardRecord.getP().getD();
			lastOTime = boardRecord.getO().getD();
			result = state == lastState && sameContent(boardRecord);
			lastState = state;
			if (!result) {
				lastBoardIds = boardRecord.getB() == null ? null : new ArrayList<>(boardRecord.getB());
				lastRouteIds = boardRecord.getL() != null ? new ArrayList<>(boardRecord.getL()) : null;
			}
		}
		return result;
	}

	/**
	 * resultCode ends at 2, the only value that runMoveTask callers pass on to updateSession.
	 * mover is the side that moved and turn the side to move next.
	 */
	private SessionData buildPlayerWonData(String sessionKey, String mover, String turn, Board currentBoard, List<Cell> route) {
		SessionData sessionData = new SessionData();
		sessionData.resultCode = -1;
		// The two requests carry an empty U with R 2 and R 3. Their JSON fills playerJson and
		// opponentJson, and firstWon and secondLost are both set true.
		ChallengeRequest firstRequest = new ChallengeRequest();
		firstRequest.setU("");
		firstRequest.setR(2);
		ChallengeRequest secondRequest = new ChallengeRequest();
		secondRequest.setU("");
		secondRequest.setR(3);
		sessionData.board = currentBoard;
		sessionData.sessionId = sessionKey;
		sessionData.moves = route;
		sessionData.moverId = mover;
		sessionData.turnId = turn;
		sessionData.playerJson = firstRequest.toJson();
		sessionData.opponentJson = secondRequest.toJson();
		sessionData.firstWon = true;
		sessionData.secondLost = true;
		sessionData.resultCode = 2;
		return sessionData;
	}

	private void startBoardChecking(String sessionId) {

		// The user is fetched lazily, because this can run before anything else has set
		// currentUser.
		if (currentUser == null)
			currentUser = auth.getCurrentUser();
		if (currentUser != null && sessionId != null && !sessionId.isEmpty()) {
			SessionWatcher watcher = sessionWatchers.get(sessionId);
			// A watcher is created once per session id and kept in the map. A stopped one is
			// reused on later calls.
			if (watcher == null) {
				watcher = new SessionWatcher(false)  {
					@Override
					public void onCancelled(@NonNull DatabaseError databaseError) {
						Log.d(TAG, "BoardRetreived onCancelled = " + databaseError.getMessage());
					}

					@Override
					public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
						Log.d(TAG, "BoardRetreived  = " + dataSnapshot.toString());
						if (dataSnapshot != null && !ended)
							BoardFragment.this.handleBoardSnapshot(dataSnapshot);
					}
				};
				sessionWatchers.put(sessionId, watcher);
			}
			// The flags stop repeated calls, such as one on every resume, from stacking listeners
			// on the same session.
			if (!watcher.ended && !watcher.running) {
				Log.d(TAG, "BoardR start board checking for " + sessionId);

				// keepSynced keeps the local cache of the node current. The listener is on a query
				// ordered by child d and limited to the last 10 children, so each snapshot holds
				// at most those children.
				database.child("sessions").child(sessionId).keepSynced(true);
				database.child("sessions").child(sessionId).orderByChild("d").limitToLast(10).addValueEventListener(watcher);
				watcher.running = true;
			}
		}
	}

	/**
	 * Called from onResume. Order: session watcher, this device's presence, the looking entry's
	 * presence if a looking key exists, counterparty presence, chat, and finally the device
	 * session pointer, which can switch sessions.
	 */
	private void attachListeners() {
		Log.d(TAG, "BoardR start boardactivity");
		startBoardChecking(sessionId);
		connectionListener = startOnlineChecking(connectionListener, new OnlineCallback() {
			@Override
			public void onOnline() {
				Log.d(TAG, "SelectCP online");
				boardActivity.setPartyOnline(true);
				// On each online event, o gets the server time. Disconnect handlers registered on
				// the server remove o and write the server time to l when the connection drops.
				DatabaseReference onlineRef = FirebaseDatabase.getInstance()
						.getReference("du/" + getDeviceId() + "/" + currentUser.getUid() + "/o");
				DatabaseReference lastSeenRef = FirebaseDatabase.getInstance()
						.getReference("du/" + getDeviceId() + "/" + currentUser.getUid() + "/l");
				onlineRef.setValue(ServerValue.TIMESTAMP);
				onlineRef.onDisconnect().removeValue();
				lastSeenRef.onDisconnect().setValue(ServerValue.TIMESTAMP);
			}

			@Override
			public void onOffline() {
				Log.d(TAG, "Board offline");
				boardActivity.setPartyOnline(false);
			}
		});
		// An existing looking entry has its o set to the server time at once, then again through
		// markLookingOnline on every later online event.
		if (AppState.getInstance().getLookingKey() != null) {
			FirebaseDatabase.getInstance()
					.getReference("lookingforcounterparty/mem/" + AppState.getInstance().getLookingKey() + "/o")
					.setValue(ServerValue.TIMESTAMP);
			lookingOnlineListener = startOnlineChecking(lookingOnlineListener, new OnlineCallback() {
				@Override
				public void onOnline() {
					markLookingOnline();
				}

				@Override
				public void onOffline() {
					Log.d(TAG, "Board offline");
				}
			});
		}
		startCpOnlineChecking();
		startMessagesChecking();
		// A session id reported for this device triggers switchSession. No session is ignored.
		watchDeviceSession(new CounterpartyCallback() {
			@Override
			public void onNone() {
			}

			@Override
			public void onSession(String sessionId) {
				switchSession(sessionId);
			}
		});
	}

	/**
	 * Dismisses any open dialog. A null or empty id does nothing else.
	 */
	private void switchSession(final String newSessionId) {
		if (dialog != null)
			dialog.dismiss();
		if (newSessionId != null && !newSessionId.isEmpty()) {
			// The old session is stopped as ended, so its watcher cannot restart if it fires
			// again.
			stopBoardChecking(sessionId, true);
			// The new session is set up only in onProceed. onSkipped leaves the old session
			// stopped.
			prepareSessionSwitch(new SwitchCallback() {
				@Override
				public void onSkipped() {
				}

				@Override
				public void onProceed() {
					// A fresh MoveEngine replaces the old one, wired the same way as in
					// onActivityCreated, so no moves or selection carry over.
					MoveEngine adapter = new MoveEngine(board);
					adapter.setMessageListener(new MessageListener() {
						@Override
						public void onMessage(String message) {
							if (getActivity() != null)
								((BoardActivity)getActivity()).setHeader(message);
						}
					});
					board.setBoardAdapter(adapter);
					board.setOnValidMoveListener(new CheckView.OnValidMoveListener() {
						@Override
						public void onValidMove(Board newBoard, List<Cell> selected) {
							submitMove(newBoard, selected);
						}
					});
					// The full cache reset makes the first record of the new session count as
					// changed.
					lastPTime = 0L;
					lastOTime = 0L;
					lastState = -1;
					lastBoardIds = null;
					lastRouteIds = null;
					// The field is assigned before startBoardChecking because the snapshot handler
					// and later stop calls read it.
					sessionId = newSessionId;
					moveTimeoutSeconds = 0L;
					// Clearing the opponent profile sends the next changed record through the
					// profile-loading branch of handleBoardSnapshot.
					AppState.getInstance().setCounterpartyId(null);
					AppState.getInstance().setOpponentProfile(null);
					startBoardChecking(sessionId);
				}
			});
		}
	}

	/**
	 * Called from onPause. The session watcher is stopped with ended false, so attachListeners
	 * resumes it on the next onResume.
	 */
	private void detachListeners() {

		Log.d(TAG, "BoardR stop boardactivity");
		stopBoardChecking(sessionId, false);
		// This device's o under its looking entry is removed while the fragment is paused.
		if (AppState.getInstance().getLookingKey() != null)
			FirebaseDatabase.getInstance().getReference("lookingforcounterparty/mem/" + AppState.getInstance().getLookingKey() + "/o")
					.removeValue();
		connectionListener = stopOnlineChecking(connectionListener);
		lookingOnlineListener = stopOnlineChecking(lookingOnlineListener);
		// The counterparty listener is found by counterparty id and fbid, so this must run while both
		// are still set. Otherwise the listener stays attached.
		stopCpOnlineChecking();
		stopMessagesChecking();
		stopCounterpartyListening();
	}

	/**
	 * One-time read of every message under the channel, each passed with its key to
	 * handleChatMessage. A channel that is null or empty is skipped.
	 */
	private void loadMessagesOnce() {
		Log.d(TAG, "BoardR message once started");
		if (AppState.getInstance().getChannelId() != null && !AppState.getInstance().getChannelId().isEmpty()) {
			database.child("c").child(AppState.getInstance().getChannelId()).addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onCancelled(@NonNull DatabaseError databaseError) {
				}

				@Override
				public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
					Log.d(TAG, "BoardR message once dataSnapshot = " + dataSnapshot.toString());
					if (dataSnapshot.getChildrenCount() > 0) {
						for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
							BoardFragment.this.handleChatMessage(childSnapshot);
						}
					}
				}
			});
		}
	}


	/**
	 * Called when the reward offer is confirmed.
	 */
	private void markStopped() {
		this.stopped = true;
		this.ready = false;
	}


	@Override
    public void onViewCreated(View view, Bundle savedInstance) {
        // The host activity is cast to BoardActivity, so any other host throws ClassCastException.
        boardActivity = (BoardActivity)getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInitialState) {
	    super.onActivityCreated(savedInitialState);
	    // Runs before onResume, so the adapter, caches and watcher map exist by the time
	    // attachListeners runs.
	    lookingOnlineListener = null;
		board = (CheckView)getActivity().findViewById(R.id.checkview);
		MoveEngine adapter = new MoveEngine(board);
		adapter.setMessageListener(new MessageListener() {
			@Override
			public void onMessage(String message) {
				if (getActivity() != null)
					((BoardActivity)getActivity()).setHeader(message);
			}
		});
		board.setBoardAdapter(adapter);
		board.setOnValidMoveListener(new CheckView.OnValidMoveListener() {
			@Override
			public void onValidMove(Board newBoard, List<Cell> selected) {
				submitMove(newBoard, selected);
			}
		});
		lastPTime = 0L;
		lastOTime = 0L;
		lastState = -1;
		messageListener = null;
		sessionWatchers = new HashMap<>();
		// The session to show comes from the host activity's session key.
		sessionId = ((BoardActivity)getActivity()).getSessionKey();
		AppState.getInstance().setActive(true);
		ready = true;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_board, container, false);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Listeners come off while paused, and an open dialog is dismissed so it does not outlive the
	 * screen.
	 */
	@Override
	public void onPause() {
		super.onPause();
		detachListeners();
		if (dialog != null)
			dialog.dismiss();
	}

	/**
	 * Loads the session and the chat once, in addition to the live listeners.
	 */
	@Override
	public void onReady() {
		loadSessionOnce(sessionId);
		loadMessagesOnce();
	}

	/**
	 * Needs a signed-in user, otherwise nothing happens and the continuation never runs. Entries
	 * in lookingforcounterparty/mem whose s equals this device id are handled one at a time from a
	 * stack. Example: two entries lead to two rewrites and two removals, then the counterparties
	 * node is removed and the continuation runs.
	 */
	public void removeLookingEntries(final Continuation continuation) {
		currentUser = currentUser == null ? auth.getCurrentUser() : currentUser;
		if (currentUser != null) {
			database.child("lookingforcounterparty").child("mem").orderByChild("s").equalTo(getDeviceId())
					.addListenerForSingleValueEvent(new ValueEventListener() {
				// removes the entries one by one, then drops this device's counterparties
				private void removeNext(final Stack<DataSnapshot> entries) {
					if (entries != null && entries.size() > 0) {
						final DataSnapshot entry = entries.pop();
						DeviceRecord record = entry.getValue(DeviceRecord.class);
						// Each entry is first overwritten with the same s and a server time-stamp
						// in t, and only then removed.
						LookingRecord update = new LookingRecord();
						update.setS(record.getS());
						update.setT(ServerValue.TIMESTAMP);
						database.child("lookingforcounterparty").child("mem").child(entry.getKey()).setValue(update)
								.addOnCompleteListener(new OnCompleteListener<Void>() {
							@Override
							public void onComplete(@NonNull Task<Void> task) {
								if (task.isSuccessful()) {
									Log.d(TAG, "Registered session updateandremovechilds " + currentUser.getUid());
									entry.getRef().removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
										@Override
										public void onComplete(@NonNull Task<Void> task) {
											// The next entry starts after the removal completes,
											// whatever its outcome. A failed rewrite reports the
											// error and ends the chain before the continuation.
											removeNext(entries);
										}
									});
								} else
									reportError(task.getException());
							}
						});
					} else {
						database.child("counterparties").child(getDeviceId())
								.addListenerForSingleValueEvent(new ValueEventListener() {
							@Override
							public void onCancelled(@NonNull DatabaseError databaseError) {
								Log.d(TAG, "loadDataFromDatabase cancelled = " + databaseError.getMessage());
							}

							@Override
							public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
								Log.d(TAG, "COUNTERPARTIES key = " + dataSnapshot.getKey() + " childrens count = "
										+ dataSnapshot.getChildrenCount());
								// The removal is not awaited, so the continuation runs straight
								// away.
								dataSnapshot.getRef().removeValue();
								continuation.run();
							}
						});
					}
				}

				@Override
				public void onCancelled(@NonNull DatabaseError databaseError) {
					Log.d(TAG, "loadDataFromDatabase cancelled = " + databaseError.getMessage());
				}

				@Override
				public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
					Log.d(TAG, "LOOKINGFORCP = " + dataSnapshot.getKey() + " childrens count = " + dataSnapshot.getChildrenCount());
					Iterable<DataSnapshot> children = dataSnapshot.getChildren();
					dataSnapshot.getChildrenCount();
					Stack<DataSnapshot> entries = new Stack<>();
					for (DataSnapshot childSnapshot : children) {
						entries.push(childSnapshot);
					}
					removeNext(entries);
				}
			});
		}
	}

	/**
	 * Needs a signed-in user. Pushes a Request with device id, text and server time-stamp under
	 * c/<channel>. Push keys sort by creation time, which matches the key-ordered chat listener.
	 */
	@Override
	public void sendChatMessage(String text) {
		currentUser = currentUser == null ? auth.getCurrentUser() : currentUser;
		if (currentUser != null) {
			Request message = new Request();
			message.setI(getDeviceId());
			message.setM(text);
			message.setT(ServerValue.TIMESTAMP);
			database.child("c").child(AppState.getInstance().getChannelId()).push().setValue(message)
					.addOnCompleteListener(new OnCompleteListener<Void>() {
				@Override
				public void onComplete(@NonNull Task<Void> task) {
					if (task.isSuccessful())
						Log.d(TAG, "sendIMessage " + currentUser.getUid() + " done");
					else
						reportError(task.getException());
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		attachListeners();
	}

	/**
	 * Draws nothing unless P, O and B are all present. The unpacked board becomes both the current
	 * and the initial adapter board.
	 */
	public void showBoardState(String deviceId, BoardRecord gameData) {
		if (gameData != null && gameData.getP() != null && gameData.getO() != null && gameData.getB() != null) {
			MoveEngine adapter = board.getBoardAdapter();
			Board sessionBoard = new Board();
			sessionBoard.unpack(gameData.getB());
			adapter.setCurrentBoard(sessionBoard);
			adapter.setInitialBoard(sessionBoard);
			List<Cell> route = new ArrayList<>();
			// A stored route becomes the single candidate and is selected. Without one, selection,
			// moves and forced moves are cleared.
			if (gameData.getL() != null) {
				for (String movePack: gameData.getL()) {
					Cell cell = new Cell();
					cell.unpack(movePack);
					route.add(cell);
				}
				adapter.setSelectedIndex(0);
				Candidate candidate = new Candidate();
				candidate.setRouteToTarget(route);
				List<Candidate> candidates = new ArrayList<>();
				candidates.add(candidate);
				adapter.setMoves(candidates);
			}
			else {
				adapter.setSelectedIndex(-1);
				adapter.setMoves(null);
				adapter.setForcedMoves(null);
			}
			GameOptions current = gameData.getP();
			GameOptions opponent;
			if (current.getI() == null || gameData.getC() == null) {
				current = gameData.getP();
				opponent = gameData.getO();
			} else if (current.getI().equals(gameData.getC())) {
				opponent = gameData.getO();
			} else {
				opponent = gameData.getP();
				current = gameData.getO();
			}
			// The adapter starts disabled, and the turn is set below from S and C.
			adapter.setPlayerWhite(AppState.getInstance().isWhite());
			adapter.setEnabled(false);
			CharSequence header = "";
			// When S is not 2, C decides the header: a computer id gives thinking with a pending
			// request, this device gives your turn, anyone else gives waiting. When S is 2, the
			// header is the session message for this device's own party.
			if (gameData.getS() != 2) {
				if (DeviceUtils.isComputer(gameData.getC())) {
					header = getResString(R.string.computerthinking);
					adapter.setOwnTurn(false);
					adapter.setPendingRequest(true);
				} else if (gameData.getC().equals(deviceId)) {
					header = getResString(R.string.yourturn);
					adapter.setOwnTurn(true);
				} else {
					header = getResString(R.string.waitingoncp);
					adapter.setOwnTurn(false);
				}
			} else {
				adapter.setOwnTurn(false);
				if (gameData.getP().getI().equals(deviceId)) {
					header = ChallengeRequest.getSessionMessage(activity, gameData.getP().getM());
				} else if (gameData.getO().getI().equals(deviceId)) {
					header = ChallengeRequest.getSessionMessage(activity, gameData.getO().getM());
				}
			}

			boardActivity.setHeader(header);

			// Move times are shown with this device's own party first.
			if (gameData.getP().getI().equals(deviceId)) {
				boardActivity.setMoveTimeTexts(getResString(R.string.movedon)
								+ " " + DeviceUtils.formatTime(boardActivity, gameData.getP().getD()),
								getResString(R.string.movedon)
										+ " " + DeviceUtils.formatTime(boardActivity, gameData.getO().getD()));
			}
			else if (gameData.getO().getI().equals(deviceId)) {
				boardActivity.setMoveTimeTexts(getResString(R.string.movedon)
								+ " " + DeviceUtils.formatTime(boardActivity, gameData.getO().getD()),
								getResString(R.string.movedon)
										+ " " + DeviceUtils.formatTime(boardActivity, gameData.getP().getD()));
			}

			if (gameData.getW() != null && !gameData.getW().isEmpty())
				boardActivity.showOnAir();
			else
				boardActivity.showNotOnAir();
			board.invalidate();
			// A non-zero S shows this device's party message, or the header if the device matches
			// neither party. It is shown only if it differs from the last message in AppState, so
			// redraws do not repeat it. S equal to 0 clears that stored message.
			if (gameData.getS() != 0) {
				CharSequence message = header;
				if (gameData.getP().getI().equals(deviceId))
					message = ChallengeRequest.getSessionMessage(activity, gameData.getP().getM());
				else if (gameData.getO().getI().equals(deviceId)) {
					message = ChallengeRequest.getSessionMessage(activity, gameData.getO().getM());
				}
				if (message != null && message.length() > 0) {
					if (!message.equals(AppState.getInstance().getLastMessage())) {
						AppState.getInstance().setLastMessage(message);
						AlertDialog.Builder builder = new AlertDialog.Builder(boardActivity);
						builder.setCancelable(true).setMessage(message);
						dialog = builder.create();
						if (!boardActivity.isFinishing())
							dialog.show();
					}
				}
			} else AppState.getInstance().setLastMessage("");

			// tryAutoMove is always evaluated first. The background move task runs only when it
			// returns false, S is not 2 and the adapter is on its own turn, and its result is
			// written only when resultCode is 2.
			if (!tryAutoMove(adapter, sessionBoard)
					&& gameData.getS() != 2
					&& board.getBoardAdapter().isOwnTurn()) {
				// start a move request in background
				runMoveTask(sessionId, deviceId, AppState.getInstance().getCounterpartyId(), sessionBoard, route, new SessionDataCallback() {
					@Override
					public void onResult(SessionData data) {
						if (data.resultCode == 2)
							updateSession(data);
					}
				});
			}
		}
	}

	/**
	 * Does nothing when the stored record's S is 1. Leaves to counterparty selection when the
	 * session id, either profile or the counterparty id is missing.
	 */
	public void startNewGame(final boolean white) {
		if (AppState.getInstance().getBoardRecord() != null
				&& AppState.getInstance().getBoardRecord().getS() == 1)
			return;

		if (sessionId == null || sessionId.isEmpty() || AppState.getInstance().getUserProfile() == null
				|| AppState.getInstance().getOpponentProfile() == null || AppState.getInstance().getCounterpartyId() == null) {
			leaveToCounterpartySelect();
			return;
		}
		final String counterpartyId = AppState.getInstance().getCounterpartyId();
		final String fbid = AppState.getInstance().getOpponentProfile().getFbid();
		// The callbacks compare against this copy, the session as it was when the call was made.
		final String sessionIdCopy = new String(sessionId);
		if (counterpartyId != null && fbid != null) {

			// The stored record's W value, or null without a record, is passed on to createBoard.
			final String air = AppState.getInstance().getBoardRecord() != null ? AppState.getInstance().getBoardRecord().getW() : null;
			// A computer counterparty skips the device-session lookup. For a person, the board is created
			// only if the partner's current session is still this one.
			if (DeviceUtils.isComputer(counterpartyId)) {
				createNewGame(counterpartyId, fbid, white, sessionIdCopy, air);
			}
			else
				getDeviceSession(counterpartyId, fbid, new CounterpartyCallback() {
					@Override
					public void onNone() {
						showPartnerGoneDialog();
					}

					@Override
					public void onSession(String sessionId) {
						if (sessionId.equals(sessionIdCopy))
							createNewGame(counterpartyId, fbid, white, sessionIdCopy, air);
						else
							showPartnerGoneDialog();
					}
				});
		}
		else
			leaveToCounterpartySelect();
	}

	public void requestContentFocus() {
		if (this.board != null)
			this.board.requestFocus();
	}

	/**
	 * Counterparty presence is stopped first, because its removal path needs the counterparty id
	 * and profile that are cleared below. The next screen starts only if the fragment is still
	 * attached.
	 */
	public void leaveToCounterpartySelect() {
		stopCpOnlineChecking();
		setDeviceSession("", new CompleteCallback() {
			@Override
			public void onDone() {
				AppState.getInstance().setCounterpartyId("");
				AppState.getInstance().setOpponentProfile(null);
				AppState.getInstance().setChannelId(null);
				AppState.getInstance().setBoardRecord(null);
				if (getActivity() != null && isAdded()) {
					startActivity(new Intent(boardActivity, SelectCounterParty.class));
					boardActivity.finish();
				}
			}
		});
	}

	/**
	 * ready stays false while the dialog is open. Confirming calls markStopped, and cancelling
	 * sets ready back to true.
	 */
	public void offerReward() {
		this.ready = false;
		String invite = getResString(R.string.rewardline1) + " "
				+ AppState.getInstance().getRewardAmount()
				+ " " + getResString(R.string.rewardline2);

		showConfirmDialog(invite, true, new OutcomeCallback() {
			@Override
			public void onConfirm() {
				markStopped();
			}

			@Override
			public void onCancel() {
				ready = true;
			}
		});
	}

	/**
	 * One-time read of the whole session node, without the watcher's query limit. It goes to the
	 * same handler but has no ended check.
	 */
	private void loadSessionOnce(String sessionId) {
		currentUser = this.currentUser == null ? this.auth.getCurrentUser() : this.currentUser;
		if (this.currentUser != null && sessionId != null && !sessionId.isEmpty()) {
			database.child("sessions").child(sessionId).addListenerForSingleValueEvent(new ValueEventListener() {

				@Override
				public void onCancelled(@NonNull DatabaseError databaseError) {
					Log.d(TAG, "BoardRetreived onCancelled once  = " + databaseError.getMessage());
				}

				@Override
				public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
					Log.d(TAG, "BoardRetreived once = " + dataSnapshot.toString());
					if (dataSnapshot != null)
						BoardFragment.this.handleBoardSnapshot(dataSnapshot);
				}
			});
		}
	}

	/**
	 * Attaches at most one listener, and only when the counterparty id and the opponent's fbid are
	 * both non-empty. The counterparty counts as online when the record at
	 * du/<counterparty>/<fbid> has a non-null O.
	 */
	final void startCpOnlineChecking() {
		// A computer counterparty has no presence node, so the counterparty display is cleared instead.
		if (!DeviceUtils.isComputer(AppState.getInstance().getCounterpartyId())) {
			if (this.cpOnlineListener == null && AppState.getInstance().getOpponentProfile() != null
					&& AppState.getInstance().getOpponentProfile().getFbid() != null
					&& !AppState.getInstance().getOpponentProfile().getFbid().isEmpty()
					&& AppState.getInstance().getCounterpartyId() != null && !AppState.getInstance().getCounterpartyId().isEmpty()) {
				Log.d(TAG, "BoardR start CPonline checking");
				this.cpOnlineListener = new ValueEventListener() {
					@Override
					public void onCancelled(@NonNull DatabaseError databaseError) {
					}

					@Override
					public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
						Log.d(TAG, "startCPOnlineChecking onDataChange = " + dataSnapshot.toString());
						DeviceRecord record = dataSnapshot.getValue(DeviceRecord.class);
						boardActivity.setOpponentOnline(record != null && record.getO() != null);
					}
				};
				database.child("du").child(AppState.getInstance().getCounterpartyId())
						.child(AppState.getInstance().getOpponentProfile().getFbid()).addValueEventListener(cpOnlineListener);
			}
		} else boardActivity.clearCounterparty();
	}

	/**
	 * Attaches at most one chat listener. Ordered by key and limited to 20, it first delivers the
	 * 20 newest existing messages as added children, then each new one.
	 */
	final void startMessagesChecking() {
		if (this.messageListener == null && AppState.getInstance().getChannelId() != null
				&& !AppState.getInstance().getChannelId().isEmpty()) {
			Log.d(TAG, "BoardR startMessagesChecking for " + AppState.getInstance().getChannelId());
			this.messageListener = new ChildEventListener() {
				@Override
				public void onCancelled(@NonNull DatabaseError databaseError) {
				}

				@Override
				public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
					Log.d(TAG, "BoardR new message dataSnapshot = " + dataSnapshot.toString());
					BoardFragment.this.handleChatMessage(dataSnapshot);
				}

				@Override
				public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
				}

				@Override
				public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {
				}

				@Override
				public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
				}
			};
			if (this.messageListener != null)
				database.child("c").child(AppState.getInstance().getChannelId()).orderByKey()
						.limitToLast(20).addChildEventListener(this.messageListener);
		}
	}

	/**
	 * If the counterparty id or profile is already cleared, nothing happens and cpOnlineListener
	 * keeps its value, so startCpOnlineChecking will not attach a new one.
	 */
	private void stopCpOnlineChecking() {
		if (this.cpOnlineListener != null && AppState.getInstance().getCounterpartyId() != null
				&& AppState.getInstance().getOpponentProfile() != null
				&& AppState.getInstance().getOpponentProfile().getFbid() != null) {
			Log.d(TAG, "BoardR stop cp online checking");
			database.child("du").child(AppState.getInstance().getCounterpartyId()).
					child(AppState.getInstance().getOpponentProfile().getFbid())
					.removeEventListener(this.cpOnlineListener);
			this.cpOnlineListener = null;
		}
	}

	private void stopMessagesChecking() {
		// Removal uses the current AppState channel id, which must still be the one the listener
		// was attached under.
		if (this.messageListener != null && AppState.getInstance().getChannelId() != null) {
			Log.d(TAG, "BoardR stop message checking for " + AppState.getInstance().getChannelId());
			database.child("c").child(AppState.getInstance().getChannelId()).removeEventListener(this.messageListener);
			this.messageListener = null;
		}
	}

	/**
	 * Shared by the one-time load and the live listener. The key goes along with each message.
	 */
	private void handleChatMessage(DataSnapshot dataSnapshot) {
		ChatMessage message = dataSnapshot.getValue(ChatMessage.class);
		BoardFragment.this.boardActivity.handleChatMessage(dataSnapshot.getKey(), message);
	}

	/**
	 * The non-short-circuit &= compares both lists every time. The result is true only if both
	 * match.
	 */
	private boolean sameContent(BoardRecord boardRecord) {
		boolean result = sameBoardIds(boardRecord);
		result &= sameRouteIds(boardRecord);
		return result;
	}

	/**
	 * A null B matches only a null cache. Otherwise the sizes must match and the elements must be
	 * equal, with nulls equal only to nulls. Example: cache [1,2] against [1,3] stops at index 1
	 * with false.
	 */
	private boolean sameBoardIds(BoardRecord boardRecord) {
		boolean result = false;
		if (boardRecord.getB() != null) {
			result = lastBoardIds != null && lastBoardIds.size() == boardRecord.getB().size();
			if (result) {
				for (int i = 0; i < lastBoardIds.size(); i++) {
					Integer lastValue = lastBoardIds.get(i);
					Integer currentValue = boardRecord.getB().get(i);
					result = lastValue == null ? currentValue == null : currentValue != null && lastValue.equals(currentValue);
					if (!result) break;
				}
			}
		}
		else result = lastBoardIds == null;
		return result;
	}

	/**
	 * Same rules as sameBoardIds, applied to the route strings in L.
	 */
	private boolean sameRouteIds(BoardRecord boardRecord) {
		boolean result = false;
		if (boardRecord.getL() != null) {
			result = lastRouteIds != null && lastRouteIds.size() == boardRecord.getL().size();
			if (result) {
				for (int i = 0; i < lastRouteIds.size(); i++) {
					String lastValue = lastRouteIds.get(i);
					String currentValue = boardRecord.getL().get(i);
					result = lastValue == null ? currentValue == null : currentValue != null && lastValue.equals(currentValue);
					if (!result) break;
				}
			}
		}
		else result = lastRouteIds == null;
		return result;
	}

	/**
	 * Only this device's own party (P or O, matched by device id) is checked. The window is in
	 * hours. For example, 2 hours adds 2 * 3600 * 1000 = 7,200,000 ms to the party's D before the
	 * server time is compared with it.
	 */
	private void checkTimeout(BoardRecord boardRecord) {
		// Only when the timer is enabled. Once the window has passed, the device is marked active.
		// Example: with moveTimeoutSeconds 180, A 1,000,000 and D 1,100,000, A + 180,000 =
		// 1,180,000 is at least D, so nothing more happens. With moveTimeoutSeconds 0 and a
		// refresh required, the timeout becomes the configured seconds, or 180 when those are 0,
		// and the device is marked inactive.
		if (AppState.getInstance().isTimerEnabled()) {
			if (boardRecord != null) {
				if (boardRecord.getP() != null &&
						getDeviceId().equals(boardRecord.getP().getI())) {
					Long timeout = boardRecord.getP().getD();
					if (AppState.getInstance().getServerTime() > timeout + 3600 * 1000
							* AppState.getInstance().getTimeWindowHours()) {
						Long mTimeout = boardRecord.getP().getA();
						AppState.getInstance().setActive(true);
						if (!(mTimeout != null && timeout != null && moveTimeoutSeconds > 0 && mTimeout != null
								&& timeout != null && mTimeout + moveTimeoutSeconds * 1000 >= timeout)) {
							if (AppState.getInstance().isRefreshRequired()) {
								this.moveTimeoutSeconds = AppState.getInstance() != null
										&& AppState.getInstance().getTimeoutSeconds() > 0 ?
										AppState.getInstance().getTimeoutSeconds() : 180;
								AppState.getInstance().setActive(false);
							}
						}
					}
				} else
					if (boardRecord.getO() != null &&
							getDeviceId().equals(boardRecord.getO().getI())) {
						Long timeout = boardRecord.getO().getD();
						if (AppState.getInstance().getServerTime() > timeout + 3600 * 1000
								* AppState.getInstance().getTimeWindowHours()) {
							Long mTimeout = boardRecord.getO().getA();
							AppState.getInstance().setActive(true);
							if (!(mTimeout != null && timeout != null && moveTimeoutSeconds > 0 && mTimeout != null
									&& timeout != null && mTimeout + moveTimeoutSeconds * 1000 >= timeout)) {
								if (AppState.getInstance().isRefreshRequired()) {
									this.moveTimeoutSeconds = AppState.getInstance() != null
											&& AppState.getInstance().getTimeoutSeconds() > 0 ?
											AppState.getInstance().getTimeoutSeconds() : 180;
									AppState.getInstance().setActive(false);
								}
							}
						}
					}
			}
		}
	}

	/**
	 * The dialog is kept in the field so that onPause and switchSession can dismiss it.
	 */
	private void showPartnerGoneDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(boardActivity);
		builder.setCancelable(true).setMessage(getResString(R.string.youpartnergone));
		builder.setPositiveButton(
				getResString(R.string.OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}});
		dialog = builder.create();
		if (!boardActivity.isFinishing())
			dialog.show();
	}

	/**
	 * Does nothing without a stored record. A non-empty W turns the broadcast off. Otherwise a new
	 * entry under a is created and its id is written to the session's w.
	 */
	public void toggleOnAir() {
		final Map<String, Object> values = new HashMap<>();
		BoardRecord boardRecord = AppState.getInstance().getBoardRecord();
		if (AppState.getInstance().getBoardRecord() != null) {
			if (boardRecord.getW() != null && !boardRecord.getW().isEmpty()) {
				// delete from a here!
				values.put("sessions/" + this.sessionId + "/w", "");
				// The id is captured before the update so the entry under a can be removed after w
				// is cleared. That removal runs only if clearing succeeds.
				final String airId = boardRecord.getW();
				database.updateChildren(values).addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						if (task.isSuccessful()) {
							database.child("a").child(airId).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
								@Override
								public void onComplete(@NonNull Task<Void> task) {

								}
							});
						}
						else
							Log.d(TAG, "Failure in air off update ");
					}
				});
			}
			else {
				final String airId = database.child("a").push().getKey();
				GameState airSession = new GameState();
				airSession.setB(boardRecord.getB());
				airSession.setL(boardRecord.getL());
				airSession.setW(new Profile());
				airSession.setX(new Profile());
				// Y is isWhite when C is this device, otherwise its negation.
				airSession.setY(TextUtils.equals(boardRecord.getC(), getDeviceId()) ? AppState.getInstance().isWhite()
						: !AppState.getInstance().isWhite());
				// When this device plays white, its user id goes into W's N and the opponent's
				// into X's N, and the reverse otherwise. Example: isWhite true and P's isC false
				// puts P's D in X and O's D in W.
				if (AppState.getInstance().isWhite()) {
					airSession.getW().setN(AppState.getInstance().getUserProfile().getUserid());
					airSession.getX().setN(AppState.getInstance().getOpponentProfile().getUserid());
					if (boardRecord.getP().isC() != AppState.getInstance().isWhite()) {
						airSession.getX().setD(boardRecord.getP().getD());
						airSession.getW().setD(boardRecord.getO().getD());
					}
					else {
						airSession.getW().setD(boardRecord.getP().getD());
						airSession.getX().setD(boardRecord.getO().getD());
					}
				} else {
					airSession.getX().setN(AppState.getInstance().getUserProfile().getUserid());
					airSession.getW().setN(AppState.getInstance().getOpponentProfile().getUserid());
					if (boardRecord.getP().isC() == AppState.getInstance().isWhite()) {
						airSession.getX().setD(boardRecord.getP().getD());
						airSession.getW().setD(boardRecord.getO().getD());
					}
					else {
						airSession.getW().setD(boardRecord.getP().getD());
						airSession.getX().setD(boardRecord.getO().getD());
					}
				}
				// Both paths go in one updateChildren call, so the entry under a and the session's
				// w are written together.
				values.put("a/" + airId, airSession);
				values.put("sessions/" + this.sessionId + "/w", airId);
				database.updateChildren(values).addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						if (task.isSuccessful()) {
							String language = getResources().getConfiguration().locale.getCountry().toLowerCase();
							if ("ru".equalsIgnoreCase(language))
								language = "ru";
							final String message = getResString(R.string.onairmess1);
							String sender = AppState.getInstance().getUserProfile().getUserid();
							// Min keeps short ids whole: "ab" gives "ab", and "abcdef" gives
							// "abc".
							final String id = sender.substring(0, Math.min(3, sender.length()));
							final String messageTweet = id + getResString(R.string.tweetmess1) +
									" https://game-host.example/air/"
									+ airId + " " + getResString(R.string.tweetmess2);
							// The confirmation dialog appears only after the post is confirmed.
							// Cancelling does nothing.
							postTweet(messageTweet, new OutcomeCallback() {
								@Override
								public void onConfirm() {
									showConfirmDialog(message, false, new OutcomeCallback() {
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
						}
						else
							Log.d(TAG, "Failure in air on update ");
					}
				});
			}

		}
	}
}
