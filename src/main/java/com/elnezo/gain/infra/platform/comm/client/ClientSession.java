package com.elnezo.gain.infra.platform.comm.client;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A client's link to the game server: connect first, then send; close drops the connection.
 */
public interface ClientSession {
    /**
     * send a message to the game server
     * @param encodedMessage encoded message
     * @throws IOException on problems servicing the request
     */
    void send(ByteBuffer encodedMessage) throws IOException;

    /**
     * close the client's connection
     */
    void close();

    /**
     * open the connection to the game server
     * @param host server host
     * @param port server port
     * @throws IOException in case of IO problems
     * @throws InterruptedException in case of threading problems
     */
    void connect(String host, int port) throws IOException, InterruptedException;

    /**
     * are we currently connected to the game server?
     * @return true if we are
     */
    boolean isOpen();

    /**
     * write a message about a game server imposed end to the game
     * @return a message about the end of the game
     */
    default String getEndReason() {
        // Null means no server-imposed end is known; RestClientSession reports its recorded reason
        // instead.
        return null;
    }
}
