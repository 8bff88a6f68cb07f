/*
 * Drives one player's game client. It decodes bytes from the game connection, applies turn, info
 * and keep-alive messages to the shared model, and sends turn submissions and control commands
 * back. A submit records its command and turn in volatile fields, sets the model to SENDING and
 * hands the send to a single daemon executor thread. Keep-alive handling then compares that state
 * with the server's played flag and re-sends up to three times before falling back to EDITING.
 * activate starts the connection monitor, which requests keep-alives through controlCommand and
 * reconnects the session; terminate stops the monitor, the executor and the connection.
 */
package com.elnezo.hexgain.client.controller;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.elnezo.gain.client.GameClientArgs;
import com.elnezo.gain.client.lobby.GainLobbyClient;
import com.elnezo.gain.client.rest.GainRestRejectedException;
import com.elnezo.gain.infra.platform.comm.client.ClientSession;
import com.elnezo.gain.infra.platform.comm.client.GainNetworkConnectionListener;
import com.elnezo.gain.infra.platform.comm.client.GainSimpleClientFactory;
import com.elnezo.gain.shared.GainJavaObjectProtocol;
import com.elnezo.gain.shared.GainMessage;
import com.elnezo.gain.shared.changes.ViewChange;
import com.elnezo.gain.shared.commands.game.GainGameControlCommand;
import com.elnezo.gain.shared.game.GainGameView;
import com.elnezo.gain.shared.game.GainTurnMessage;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.gain.shared.responses.GainInfoMessage;
import com.elnezo.gain.shared.responses.KeepAliveMessage;
import com.elnezo.gain.shared.responses.PlayerStatus;
import com.elnezo.gain.shared.responses.TurnBasesPlayerStatus;
import com.elnezo.gain.shared.rest.GainSubmitTurnRequest;
import com.elnezo.hexgain.client.model.Model;
import com.elnezo.hexgain.client.model.SubmitState;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.GainHTGTurnCommand;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.logic.MoveResponseIllegal;
import com.elnezo.hexgain.shared.steps.Step;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicController implements GainNetworkConnectionListener, Controller {

	/**
	 * Shared with the connection monitor thread; both read and write connection, phase and submit
	 * state on it.
	 */
	protected final Model model;
	protected GainLobbyClient lobbyClient;
	private static final Logger staticLogger = LoggerFactory.getLogger(BasicController.class.getSimpleName());
	private final BasicControllerConnectionMonitor connectionMonitor;
	protected final ClientSession gameNetworkConnection;
	protected final GameClientArgs clientArgs;
	protected final ExecutorService submitExecutor;
	/**
	 * Last measured round trip in milliseconds, sent with every control command; -1 until the
	 * first keep-alive arrives.
	 */
	private long prevRoundTrip = -1;
	/**
	 * Per-player logger, created lazily; it stays null while the player name is unknown, so each
	 * call retries.
	 */
	private Logger logger = null;

	/**
	 * Falls back to the class logger while the model or its player name is null. It caches the
	 * named logger on first success, so a later name change is not reflected.
	 */
	private Logger getLogger() {
		if (logger != null)
			return logger;
		if (model == null || model.getMyPlayerName() == null)
			return staticLogger;
		logger = LoggerFactory.getLogger(BasicController.class.getSimpleName() + "_" + model.getMyPlayerName());
		return logger;
	}

	/**
	 * The session is created with this controller as its listener, so incoming bytes arrive in
	 * receive. The monitor gets the model argument directly, so assigning the field afterwards
	 * does not matter to it.
	 */
	protected BasicController(GameClientArgs clientArgs, Model model) {
		this.clientArgs = clientArgs;
		this.gameNetworkConnection = GainSimpleClientFactory.createClientConnection(this);
		this.connectionMonitor = new BasicControllerConnectionMonitor(this, clientArgs.getServer(),
				gameNetworkConnection, model, true);
		this.model = model;
		// One thread, so submits and re-sends run one at a time in queue order, off the caller's
		// thread; as a daemon it does not keep the JVM alive.
		this.submitExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
				.setNameFormat("client_submit_" + getPlayerID() + "_%d").setDaemon(true).build());
	}

	/**
	 * Same setup as the protected constructor, but uses the given session instead of creating one
	 * through the factory.
	 */
	BasicController(GameClientArgs clientArgs, Model model, ClientSession gameNetworkConnection) {
		this.clientArgs = clientArgs;
		this.gameNetworkConnection = gameNetworkConnection;
		this.connectionMonitor = new BasicControllerConnectionMonitor(this, clientArgs.getServer(),
				gameNetworkConnection, model, true);
		this.model = model;
		this.submitExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
				.setNameFormat("client_submit_" + getPlayerID() + "_%d").setDaemon(true).build());
	}

	@Override
	public void activate() {
		// The monitor thread connects or sends keep-alive requests, and may auto-start the game.
		connectionMonitor.start();
		model.setActive(true);
	}

	/**
	 * Applies a turn only when the view is the hex-game view type and is addressed to this
	 * player's name. Otherwise it logs and returns, leaving the model unchanged.
	 */
	private void receiveTurn(String yourPlayerName, GainGameView newView, Integer prevTime,
			List<ViewChange> list) {
		if (newView instanceof GainHTGGameView) {
			// expected view type
		} else {
			getLogger().error("bad view type : " + newView.getClass().getName());
			return;
		}
		// if something is wrong:
		if (!model.getMyPlayerName().equals(yourPlayerName)) {
			getLogger().error("wrong player ID : " + yourPlayerName + " expected:" + model.getMyPlayerName());
			return;
		}
		model.update(prevTime, list, newView);

	}

	private void infoMessageReceived(GainInfoMessage content) {
		model.addMessage(content);
	}

	@Override
	public boolean isRunning() {
		return model.isActive();
	}

	/**
	 * Written by the caller's thread, the submit executor and the message thread, hence volatile.
	 * -1 and null mean nothing was submitted in the current turn.
	 */
	private volatile int lastSubmittedTurn = -1;
	private volatile GainHTGTurnCommand lastSubmittedCommand;
	/**
	 * Counts keep-alive re-sends of the current submit. It is reset by a new submit, a new turn,
	 * or a server confirmation.
	 */
	private volatile int failedResendCount = 0;
	/**
	 * Set by startGame before sending START and cleared only if that send throws. It stops
	 * CAN_START keep-alives from enabling start again.
	 */
	private volatile boolean startRequested;

	/**
	 * Updates connection health and phase. Then, only in STARTED with statuses present, it
	 * compares the server's played flag for this player with the local submit state.
	 */
	void keepAliveReceived(KeepAliveMessage message) {
		model.setConnectionOk(message.getPlayerStatuses(), message.getClientSendTimeStamp());
		model.setKnownPhase(message.getGamePhase());
		// Only STARTED lifts a pause; other phases leave the model paused.
		if (message.getGamePhase() == GamePhase.PAUSED) {
			model.setPaused(true, "server paused");
		} else if (model.isPaused() && message.getGamePhase() == GamePhase.STARTED) {
			model.setPaused(false, null);
		}
		// once a start was requested, a CAN_START keep-alive does not re-enable start
		if (message.getGamePhase() == GamePhase.CAN_START && !startRequested) {
			model.setCanStart(true);
		}
		if (message.getGamePhase() != GamePhase.STARTED || message.getPlayerStatuses() == null)
			return;
		GainHTGGameView currentView = model.getCurrentView();
		// Without a view the turn is 0, the same default submitTurn uses, so a turn-0 submit still
		// matches for a re-send.
		final int currentTurn = currentView != null ? currentView.getCurrentTime() : 0;

		// reconcile: does the server's view of my command for this turn match what we
		// sent?
		PlayerStatus myStatus = message.getPlayerStatuses().get(getPlayerID());
		// A missing status, or one that is not turn-based, skips reconciliation.
		if (myStatus instanceof TurnBasesPlayerStatus) {
			boolean commandReceivedByServer = ((TurnBasesPlayerStatus) myStatus).isPlayed();
			SubmitState state = model.getSubmitState();
			if (!commandReceivedByServer && (state == SubmitState.SENT || state == SubmitState.SENDING)) {
				// Trace: submitTurn sets the counter to 0, and the first three unacknowledged
				// keep-alives re-send and raise it to 1, 2, 3. The fourth hits this branch and
				// returns to EDITING without touching the plans, so the user can submit again.
				if (failedResendCount >= 3) {
					// the server never acks this turn: back to EDITING, keeping the plan
					getLogger().warn("server did not ack turn " + currentTurn + " after 3 re-sends, resetting to EDITING with kept plan");
					model.notifyErrorAlert();
					model.setSubmitState(SubmitState.EDITING);
					model.setCanPlay(true);
					failedResendCount = 0;
				} else if (lastSubmittedCommand != null && lastSubmittedTurn == currentTurn) {
					failedResendCount++;
					getLogger().info("re-sending turn " + currentTurn + " command on keep-alive reconcile (attempt " + failedResendCount + ")");
					// Captured now so a later submit replacing lastSubmittedCommand does not
					// change this re-send.
					final GainHTGTurnCommand toResend = lastSubmittedCommand;
					submitExecutor.submit(new Runnable() {
						@Override
						public void run() {
							doSubmitTurn(currentTurn, toResend);
						}
					});
				}
			} else if (commandReceivedByServer && state == SubmitState.EDITING) {
				// picks up a submit that landed on the server while our model still shows
				// EDITING
				getLogger().info("server already has turn " + currentTurn + " command, latching to SENT");
				// Covers a send that reached the server while the model was still EDITING, for
				// example after the three-attempt fallback.
				model.setSubmitState(SubmitState.SENT);
				model.setCanPlay(false);
				failedResendCount = 0;
			} else if (commandReceivedByServer && state == SubmitState.SENDING) {
				// the server already has the command: mark it as sent
				model.setSubmitState(SubmitState.SENT);
				model.setCanPlay(false);
				failedResendCount = 0;
			}		}

	}

	/**
	 * Rejects every move with an illegal response; this class has no move logic.
	 */
	@Override
	public IMoveResponse move(int piece, int cell) {
		getLogger().error("move not implemented in basic controller");
		return new MoveResponseIllegal("client side: not implemented");
	}

	/**
	 * Model inactive first, so isRunning reports false at once. stop only sets a flag that the
	 * monitor checks at its next loop. shutdownNow interrupts a running submit before the session
	 * closes.
	 */
	@Override
	public void terminate() {
		getLogger().info("");
		model.setActive(false);
		connectionMonitor.stop();
		submitExecutor.shutdownNow();
		gameNetworkConnection.close();
	}

	@Override
	public void startGame() {
		try {
			getLogger().info("startGame");
			// Set before sending so a keep-alive handled meanwhile does not enable start again. On
			// IOException the flag is cleared and canStart keeps its value.
			startRequested = true;
			controlCommand(GainGameControlCommand.Command.START);
			model.setCanStart(false);
		} catch (IOException e) {
			startRequested = false;
			getLogger().warn("failed to start:" + e.getMessage());
		}
	}

	@Override
	public boolean isConnected() {
		return gameNetworkConnection.isOpen();

	}

	@Override
	public void submitTurn() {
		// A closed connection does not block the submit: the command is still stored and queued,
		// and doSubmitTurn leaves it for the keep-alive reconcile.
		if (!model.canPlay() || model.isOrdersLocked()) {
			getLogger().warn("cant play (canPlay=" + model.canPlay() + ", submitState=" + model.getSubmitState() + ")");
			return;
		}
		if (!gameNetworkConnection.isOpen()) {
			getLogger().info("connection not open: the turn waits for it");
        }
		final GainHTGGameView currentView = model.getCurrentView();
		final int turn = (currentView != null) ? currentView.getCurrentTime()
				: 0;
		if (currentView == null)
			getLogger().warn("no current view to submit turn for, defaulting turn to 0");
		final GainHTGTurnCommand etc = new GainHTGTurnCommand();
		// Only the new plans are sent; receive clears them when the next playable turn opens.
		ImmutableMap<Integer, ImmutableList<Step>> piecePlans = model.getPlans().getNewPlans();

		etc.setPiecePlans(piecePlans);
		// Stored before queuing so the keep-alive reconcile can re-send if the executor's attempt
		// fails. Resetting the counter gives each submit its own three re-sends.
		lastSubmittedCommand = etc;
		lastSubmittedTurn = turn;
		failedResendCount = 0;
		// SENDING holds until doSubmitTurn confirms or a keep-alive reports the command as played.
		model.setSubmitState(SubmitState.SENDING);
		getLogger().info("submitting turn " + turn + " async: " + etc);
		final GainHTGTurnCommand commandToSubmit = etc;
		final int turnToSubmit = turn;
		submitExecutor.submit(new Runnable() {
			@Override
			public void run() {
				doSubmitTurn(turnToSubmit, commandToSubmit);
			}
		});
	}

	/**
	 * send the turn command from the executor, and keep the ui status in sync: a
	 * turn we already moved past, or a finished game, is marked SENT instead of
	 * being sent again.
	 */
	private void doSubmitTurn(int turn, GainHTGTurnCommand etc) {
		// A queued or re-sent command for a turn the view has passed is not sent. For example, a
		// submit for turn 4 while the view shows 5 is only marked SENT.
		if (isTurnDone(turn)) {
			getLogger().info("turn " + turn + " already resolved or game finished, stopping submit");
			model.setSubmitState(SubmitState.SENT);
			model.setCanPlay(false);
			return;
		}
		if (gameNetworkConnection.isOpen()) {
			try {
				GainSubmitTurnRequest req = new GainSubmitTurnRequest(turn, etc);
				gameNetworkConnection.send(GainJavaObjectProtocol.encodeMessage(req));
				getLogger().info("successfully sent turn " + turn + " command");
				// Checked again because a new turn may have arrived during the send. receive has
				// then set EDITING for that turn, and marking SENT here would block play.
				if (isTurnDone(turn)) // a re-send that the next turn overtook: that turn is ours to play
					return;
				model.setSubmitState(SubmitState.SENT);
				model.setCanPlay(false);
			} catch (GainRestRejectedException e) {
				// semantic rejection from the server: mark the submit as failed and tell the
				// user
				getLogger().error("turn " + turn + " rejected by server: " + e.getMessage(), e);
				// FAILED is neither SENT nor SENDING, so the keep-alive reconcile does not re-send
				// a rejected command.
				model.setSubmitState(SubmitState.FAILED);
				model.addMessage("Turn rejected: " + e.getReason());
			} catch (Exception e) {
				getLogger().warn("failed to send command for turn " + turn + ": " + e.getMessage(), e);
				// transport problem: the submit state is left as is, the keep-alive reconcile re-sends
			}
		} else {
			// The state stays SENDING, which the keep-alive reconcile treats as unacknowledged.
			getLogger().info("turn " + turn + " waits for connection (will reconcile on keep-alive)");
		}
	}

	/**
	 * True once the game is finished or the view's time is past the given turn; with no view, only
	 * the finished flag counts.
	 */
	private boolean isTurnDone(int turn) {
		if (model.isGameFinished())
			return true;
		GainHTGGameView view = model.getCurrentView();
		return view != null && view.getCurrentTime() > turn;
	}

	private String getPlayerID() {
		return clientArgs.getPlayerID();
	}

	@Override
	public PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(clientArgs.getPlayerID(), clientArgs.getPassword().toCharArray());
	}

	/**
	 * Handles one decoded message and returns false only for an unrecognised type.
	 */
	@Override
	public boolean receive(byte[] buf) {
		ByteBuffer raw = ByteBuffer.wrap(buf);
		GainMessage message = GainJavaObjectProtocol.decodeMessage(raw);
		if (message instanceof GainTurnMessage gtm) {
			getLogger().info("turn message received:" + gtm.toString());
			GamePhase phase = gtm.getAfter().getGamePhase();
			// CAN_START enables start and leaves canPlay unchanged. Any other phase disables start
			// and enables play only in STARTED when this player is in the allowed list.
			boolean isStartEnabled = phase.equals(GamePhase.CAN_START);
			if (isStartEnabled) {
				model.setCanStart(true);
			} else {
				model.setCanStart(false);
				boolean isPlayEnabled = phase.equals(GamePhase.STARTED)
						&& gtm.getPlayersAllowedToPlay().contains(getPlayerID());
				model.setCanPlay(isPlayEnabled);
				// A new playable turn discards the last turn's submit record, so no stale re-send
				// can follow.
				if (isPlayEnabled) {
					// a new turn opened: reset the send state so the user can play again
					model.setSubmitState(SubmitState.EDITING);
					model.getPlans().clearNewPlans();
					lastSubmittedCommand = null;
					lastSubmittedTurn = -1;
					failedResendCount = 0;
				}
			}
			// Runs after the flags are set and for every phase; receiveTurn may still drop the
			// view.
			receiveTurn(gtm.getYourPlayerName(), gtm.getAfter(), gtm.getPrevTime(), gtm.getChanges());
		} else if (message instanceof GainInfoMessage) {
			infoMessageReceived((GainInfoMessage) message);
		} else if (message instanceof KeepAliveMessage kam) {
			// Measured from the timestamp the client put into its keep-alive request; for example,
			// sent at 1000 and received at 1150 gives 150.
			prevRoundTrip = System.currentTimeMillis() - kam.getClientSendTimeStamp();
			keepAliveReceived(kam);
		} else {
			getLogger().warn("unknown message type :" + message);
			return false;
		}
		return true;
	}

	/**
	 * Used for START, keep-alive requests and SYNC. It carries the current send time, which
	 * keep-alives echo back, and the previous round trip.
	 */
	public void controlCommand(GainGameControlCommand.Command code) throws IOException {
		getLogger().trace("control command:" + code.toString());
		long clientSendTimeStamp = System.currentTimeMillis();
		GainGameControlCommand command = new GainGameControlCommand(code, clientSendTimeStamp, prevRoundTrip);
		gameNetworkConnection.send(GainJavaObjectProtocol.encodeMessage(command));
	}

}
