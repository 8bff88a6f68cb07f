package com.elnezo.gain.infra.platform.comm.rest.client;

import com.fasterxml.jackson.core.Base64Variants;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.elnezo.gain.client.rest.GainRestClient;
import com.elnezo.gain.client.rest.GainRestRejectedException;
import com.elnezo.gain.infra.platform.comm.client.ClientSession;
import com.elnezo.gain.infra.platform.comm.client.GainNetworkConnectionListener;
import com.elnezo.gain.shared.GainJavaObjectProtocol;
import com.elnezo.gain.shared.GainMessage;
import com.elnezo.gain.shared.GainServerProtocol;
import com.elnezo.gain.shared.commands.game.GainGameControlCommand;
import com.elnezo.gain.shared.commands.game.GainTurnCommand;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.gain.shared.responses.GainInfoMessage;
import com.elnezo.gain.shared.responses.KeepAliveMessage;
import com.elnezo.gain.shared.responses.PlayerStatus;
import com.elnezo.gain.shared.responses.TurnBasesPlayerStatus;
import com.elnezo.gain.shared.rest.GainCommBatch;
import com.elnezo.gain.shared.rest.GainCommBlob;
import com.elnezo.gain.shared.rest.GainProtocolResponse;
import com.elnezo.gain.shared.rest.GainSubmitTurnRequest;
import com.elnezo.gain.shared.rest.GainSubmitTurnResponse;
import com.elnezo.gain.shared.rest.GainTurnStatus;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ClientSession} that talks REST. {@code connect(host, port)} opens a
 * {@link GainRestClient} against {@code http://host:port} and polls for turns; {@code send} maps
 * game commands onto REST requests.
 *
 * <p>Receive cursor: turns are polled from the last {@code lastSeq}, and a turn is delivered only
 * if its {@code seq} is past it. After a gap warning, or on a {@code SYNC} request, every returned
 * turn is delivered and the cursor jumps to the server's {@code lastSeq}. A failed sync poll is
 * requested again on the next poll.
 *
 * <p>A poll that sees a terminal status (a closed game, or a finished game with a finish reason),
 * or finds that the game does not exist, reports the end ({@link #getEndReason()}, a
 * {@link GainInfoMessage} to the listener) and stops polling. {@link #isOpen()} turns false once
 * polls have kept failing for {@link #OPEN_LIMIT_MILLIS}.
 */
public class RestClientSession implements ClientSession {
    private static final Logger logger = LoggerFactory.getLogger(RestClientSession.class.getSimpleName());

    /** Poll period in millis; {@code client.rest.poll.ms}, default 1 s. */
    public static final String SYSPROP_POLL_MILLIS = "client.rest.poll.ms";
    /**
     * Used when the system property is absent or not a number; it must be positive or connect
     * throws.
     */
    public static final long DEFAULT_POLL_MILLIS = 1_000L;
    /**
     * How long polls may keep failing before the session counts as dropped.
     */
    public static final long OPEN_LIMIT_MILLIS = 5_000L;

    /** to-latest sentinel for the turn-stream request. */
    private static final long LATEST = -1L;

    /**
     * All final fields come from the credentials once, so a name change later has no effect.
     */
    private final GainNetworkConnectionListener listener;
    private final String playerName;
    private final String gameId;
    private final String user;
    private final long pollMillis;

    private GainRestClient rest;
    private ScheduledExecutorService poller;
    /** Cursor of the turn stream: the last sequence number reported by the server. */
    private volatile long lastTurnSeq = LATEST;
    /** Wall clock of the last good (non-failed) poll; {@link #isOpen()} bounds it by {@link #OPEN_LIMIT_MILLIS}. */
    private volatile long lastGoodPoll;
    /** A SYNC poll: deliver everything from the latest checkpoint, not only past the cursor. */
    private volatile boolean syncRequested;
    /** Set once the server-imposed end was reported; polling stops and send is refused. */
    private volatile String endReason;
    /** Game protocol version this client expects; null skips that check. */
    private static volatile String expectedGameProtocol;
    /**
     * Touched only by polls; a repeated identical note is not logged again.
     */
    private String lastPollNote;

    public RestClientSession(GainNetworkConnectionListener _serverListener) {
        // getPasswordAuthentication is called again below and in connect, so it must keep
        // returning non-null.
        if (_serverListener == null || _serverListener.getPasswordAuthentication() == null) {
            throw new IllegalArgumentException("Listener and PasswordAuthentication must not be null");
        }
        listener = _serverListener;
        playerName = listener.getPasswordAuthentication().getUserName();
        // Checked before gameId and user are derived from the name.
        if (!playerName.startsWith("Player:")) {
            throw new IllegalArgumentException("REST session is for players only, not for: " + playerName);
        }
        gameId = GainServerProtocol.gameName(playerName);
        user = GainServerProtocol.playerToUser(playerName);
        pollMillis = Long.getLong(SYSPROP_POLL_MILLIS, DEFAULT_POLL_MILLIS);
    }

    /** An empty or localhost host is reached over loopback. */
    static String baseUrl(String host, int port) {
        if (host == null || host.trim().isEmpty() || "localhost".equalsIgnoreCase(host)) {
            host = "127.0.0.1";
        }
        return "http://" + host + ":" + port;
    }

    @Override
    public void connect(String host, int port) throws IOException, InterruptedException {
        // A reconnect first drops the old poller and client, so two pollers never run for one
        // session.
        close();
        // build the client on a local first, then publish it as the session's client
        GainRestClient newRest = new GainRestClient(baseUrl(host, port));
        // Published before the login so that a close from another thread during connect also
        // closes this client.
        synchronized (this) {
            rest = newRest;
        }
        try {
            checkProtocol(newRest);
            newRest.logIn(user, new String(listener.getPasswordAuthentication().getPassword()));
            // An unreachable turn stream throws here and fails connect; a missing game ends the
            // session without throwing.
            poll();             // first poll, on the connect thread
        } catch (IOException e) {
            // Drops the client, so later sends fail with "session closed".
            close();
            throw e;
        }
        synchronized (this) {
            // end() writes endReason under the same lock, so an end seen here means no poller is
            // ever started.
            if (endReason != null) {
                return;         // the game ended on the first poll: no poller worth starting
            }
            // Daemon thread: the poller never keeps the JVM alive.
            poller = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                    .setNameFormat("rest_game_" + user + "_%d").setDaemon(true).build());
            // Fixed delay: polls never overlap, and the first waits a full period since the
            // connect thread already polled.
            poller.scheduleWithFixedDelay(this::pollSafe, pollMillis, pollMillis, TimeUnit.MILLISECONDS);
        }
        logger.info("connected over REST: " + playerName + " @ " + newRest.getBaseUrl());
    }

    /**
     * Declare the game wire version this client speaks, checked against the server's own before
     * any login is sent (see {@link GainProtocolResponse}). Unset, only the int protocol is checked.
     */
    public static void setExpectedGameProtocol(String protocol) {
        expectedGameProtocol = protocol;
    }

    /** Ask the server what it speaks and refuse the connection on any mismatch. */
    private void checkProtocol(GainRestClient r) throws IOException {
        GainProtocolResponse server;
        try {
            server = r.getProtocol();
        } catch (IOException e) {
            // a server that cannot report its protocol counts as a mismatch
            throw new IOException("server at " + r.getBaseUrl()
                    + " does not report a game protocol (expected 4): "
                    + e.getMessage(), e);
        }
        // The int protocol is checked first; the wire version string only once that matches.
        if (server.getProtocol() != 4) {
            throw new IOException("game protocol mismatch: server " + server.getProtocol()
                    + ", client 4");
        }
        // Read once so a concurrent setExpectedGameProtocol cannot change the value between check
        // and message.
        String expected = expectedGameProtocol;
        if (expected != null && !expected.equals(server.getGameProtocol())) {
            throw new IOException("game wire version mismatch: server " + server.getGameProtocol()
                    + ", client " + expected + ". Update the app or the server.");
        }
    }

    /** Scheduler entry point: polls and logs an IO failure line only when it changes. */
    private void pollSafe() {
        // A scheduled task that throws is never run again, so every exception is caught here to
        // keep polling.
        try {
            poll();
        } catch (IOException e) {
            notePoll("poll failed for " + playerName + ", repeating with cursor "
                    + lastTurnSeq + ": " + e.getMessage());
        } catch (RuntimeException e) {
            logger.error("poll error for " + playerName, e);
        }
    }

    /**
     * One poll round: deliver the turns past the cursor (or everything from the latest checkpoint
     * on a SYNC). A 404 on the turn stream means there are no turns yet; the game status is then
     * read to notice a server-imposed end.
     */
    private void poll() throws IOException {
        GainRestClient r = currentRest();
        // The flag is taken and cleared before the request; a SYNC sent during this poll stays set
        // for the next one.
        boolean sync = syncRequested;
        syncRequested = false;
        // A sync asks from -1, the latest checkpoint, instead of the cursor.
        long since = sync ? LATEST : lastTurnSeq;
        GainCommBatch batch;
        try {
            batch = r.getTurns(gameId, user, since);
        } catch (IOException e) {
            if (isNotFound(e)) {
                // A 404 still proves the server is reachable, so isOpen stays true.
                lastGoodPoll = System.currentTimeMillis();      // the server answered
                GainTurnStatus noTurns = readTurnStatus(r);
                if (noTurns != null) {
                    notePoll("no turns yet for " + playerName
                            + ", game phase:" + noTurns.getPhase() + " waiting for:"
                            + noTurns.getWaitingFor());
                }
                return;
            }
            // OR keeps a SYNC that arrived meanwhile; the failed sync is repeated on the next
            // poll.
            syncRequested = syncRequested || sync;  // a request that never answered is owed again
            throw e;
        }
        lastGoodPoll = System.currentTimeMillis();
        if (batch.isGap()) {
            logger.warn("turn stream gap for " + playerName + " at cursor " + lastTurnSeq
                    + ", server last " + batch.getLastSeq());
        }
        for (GainCommBlob blob : batch.getBlobs()) {
            // E.g. cursor 7 and blobs 6..9: only 8 and 9 are delivered, unless this is a sync or a
            // gap.
            if (sync || batch.isGap() || blob.getSeq() > lastTurnSeq) {
                deliver(blob);
            }
        }
        // On a sync or a gap the cursor jumps to the server's lastSeq; otherwise it never moves back.
        lastTurnSeq = sync || batch.isGap()
                ? batch.getLastSeq()
                : Math.max(lastTurnSeq, batch.getLastSeq());
    }

    /** Logs a poll note only when it differs from the last one. */
    private void notePoll(String note) {
        // lastPollNote starts null, so the first note is always logged; notes with a new cursor
        // log again.
        if (!note.equals(lastPollNote)) {
            lastPollNote = note;
            logger.warn(note);
        }
    }

    private static boolean isNotFound(IOException e) {
        // A 404 is recognised only by this message prefix from the REST client.
        return e.getMessage() != null && e.getMessage().startsWith("HTTP 404");
    }

    /** Blob data is standard Base64 without line feeds. */
    public static byte[] decodeBlobData(String data) {
        // Throws IllegalArgumentException on malformed input, which deliver catches.
        return Base64Variants.MIME_NO_LINEFEEDS.decode(data);
    }

    private void deliver(GainCommBlob blob) {
        byte[] data;
        try {
            data = decodeBlobData(blob.getData());
        } catch (IllegalArgumentException e) {
            // skip the blob: retrying the same data cannot fix it
            logger.error("bad base64 in turn " + blob.getSeq() + " for " + playerName + ": " + e.getMessage());
            return;
        }
        deliver(data, "turn " + blob.getSeq());
    }

    private void deliver(byte[] message, String what) {
        // A failing listener is logged and skipped, so later turns are still delivered and the
        // cursor still advances.
        try {
            listener.receive(message);
        } catch (RuntimeException e) {
            logger.error("listener failed on " + what + " for " + playerName, e);
        }
    }

    /**
     * The game ended by a server reason: stop polling and say so to the player.
     */
    private void end(String reason) {
        // Only the first reason is kept; later ends return without a second message.
        synchronized (this) {
            if (endReason != null) {
                return;
            }
            endReason = reason;
            if (poller != null) {
                // shutdown, not shutdownNow: end may run on the poller thread, and the running
                // poll must finish.
                poller.shutdown();
            }
        }
        logger.info("game ended for " + playerName + ": " + reason);
        // The listener is called outside the lock, so its callbacks cannot block other session
        // calls.
        ByteBuffer encoded = GainJavaObjectProtocol.encodeMessage(new GainInfoMessage("game ended: " + reason));
        byte[] bytes = new byte[encoded.remaining()];
        encoded.get(bytes);
        deliver(bytes, "game end");
    }

    @Override
    public boolean isOpen() {
        synchronized (this) {
            if (rest == null) {
                return false;
            }
        }
        // An ended session stays open until close so the end can be read; otherwise open until
        // 5000 ms after the last good poll.
        return endReason != null || System.currentTimeMillis() - lastGoodPoll < OPEN_LIMIT_MILLIS;
    }

    @Override
    public void send(ByteBuffer buffer) throws IOException {
        // Checked before the client, so an ended session reports the end rather than "session
        // closed".
        if (endReason != null) {
            throw new IOException("game ended: " + endReason);
        }
        GainRestClient r = currentRest();
        // duplicate leaves the caller's buffer position unchanged.
        GainMessage message = GainJavaObjectProtocol.decodeMessage(buffer.duplicate());
        if (message instanceof GainSubmitTurnRequest) {
            GainSubmitTurnRequest submitReq = (GainSubmitTurnRequest) message;
            GainSubmitTurnResponse resp = r.submitTurn(gameId, user, submitReq);
            // Any status other than SUCCESS is raised as a rejection with code 400 and the
            // server's message.
            if (resp.getStatus() != GainSubmitTurnResponse.Status.SUCCESS) {
                throw new GainRestRejectedException(400,
                        "turn rejected: " + resp.getStatus() + " " + resp.getMessage(), resp.getMessage());
            }
        } else if (message instanceof GainTurnCommand) {
            GainTurnCommand turn = (GainTurnCommand) message;
            GainSubmitTurnResponse resp = r.submitTurn(gameId, user, turn);
            if (resp.getStatus() != GainSubmitTurnResponse.Status.SUCCESS) {
                throw new GainRestRejectedException(400,
                        "turn rejected: " + resp.getStatus() + " " + resp.getMessage(), resp.getMessage());
            }
        } else if (message instanceof GainGameControlCommand) {
            GainGameControlCommand control = (GainGameControlCommand) message;
            switch (control.getCommand()) {
                case START:
                    r.startGame(gameId, user);
                    break;
                case SYNC:
                    // No request is sent; this only takes effect at the next poll.
                    syncRequested = true;   // the next poll delivers everything from the latest checkpoint
                    break;
                case REQUEST_KEEPALIVE:
                    // answer the request by a keep-alive message to the listener, built from the
                    // game's turn status
                    answerKeepAlive(r, control.getClientSendTimeStamp());
                    break;
                default:
                    throw new IOException("control command " + control.getCommand() + " has no REST request");
            }
        } else {
            throw new IOException("message " + (message == null ? null : message.getClass().getSimpleName())
                    + " has no REST request");
        }
    }

    /** Turn status of the game, handling the server-imposed ends. */
    private GainTurnStatus readTurnStatus(GainRestClient r) throws IOException {
        GainTurnStatus status;
        try {
            status = r.getTurnStatus(gameId);
        } catch (IOException e) {
            if (isNotFound(e)) {
                // A missing game ends the session instead of throwing.
                end("the game " + gameId + " does not exist on the server");
                return null;
            }
            throw e;
        }
        // CLOSED ends the game even without a reason; FINISHED ends it only when a finish reason
        // is given.
        if ("CLOSED".equals(status.getPhase())) {
            end(status.getFinishReason() != null ? status.getFinishReason() : "the game was closed");
            return null;
        }
        if (GamePhase.FINISHED.name().equals(status.getPhase()) && status.getFinishReason() != null) {
            end(status.getFinishReason());
            return null;
        }
        return status;
    }

    /** Builds a keep-alive message from the game's turn status and hands it to the listener. */
    private void answerKeepAlive(GainRestClient r, long clientSendTimeStamp) throws IOException {
        // Null means this call ended the game or it had already ended.
        GainTurnStatus status = readTurnStatus(r);
        if (status == null) {
            return;     // the game ended: end() already said so, there is nobody to answer
        }
        Map<String, PlayerStatus> statuses = new HashMap<>();
        for (String player : status.getPlayers()) {
            // A player counts as ready when the server waits for nothing from them; both
            // timestamps are zero.
            statuses.put(player, new TurnBasesPlayerStatus(0L, 0L,
                    !status.getWaitingFor().contains(player)));
        }
        ByteBuffer encoded = GainJavaObjectProtocol.encodeMessage(new KeepAliveMessage(
                clientSendTimeStamp, statuses, GamePhase.valueOf(status.getPhase())));
        byte[] bytes = new byte[encoded.remaining()];
        encoded.get(bytes);
        deliver(bytes, "keepalive");
    }

    private GainRestClient currentRest() throws IOException {
        GainRestClient rest;
        synchronized (this) {
            if (this.rest == null) {
                throw new IOException("session closed: " + playerName);
            }
            rest = this.rest;
        }
        return rest;
    }

    @Override
    public void close() {
        // Fields are cleared under the lock and shut down outside it; a second close finds both
        // null and does nothing.
        ScheduledExecutorService p;
        GainRestClient r;
        synchronized (this) {
            p = poller;
            r = rest;
            poller = null;
            rest = null;
        }
        if (p != null) {
            // shutdownNow interrupts a poll still in flight.
            p.shutdownNow();
        }
        if (r != null) {
            r.close();
            logger.info("closed REST session: " + playerName);
        }
    }

    /** The cursor: the last turn sequence seen from the server (-1 before the first turn). */
    public long getLastTurnSeq() {
        return lastTurnSeq;
    }

    /**
     * The server-imposed end, or null while the game is ongoing as far as this session knows.
     */
    @Override
    public String getEndReason() {
        return endReason;
    }

}
