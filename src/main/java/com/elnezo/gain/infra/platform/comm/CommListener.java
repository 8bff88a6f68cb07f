package com.elnezo.gain.infra.platform.comm;

/**
 * Receives one encoded message; RestClientSession ignores the returned boolean.
 */
public interface CommListener {
    /**
     * a message was delivered for receiving
     * @param message message
     * @return true if it was delivered
     */
    boolean receive(byte[] message);

}
