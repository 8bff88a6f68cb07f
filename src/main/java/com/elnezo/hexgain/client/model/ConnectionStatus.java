/*
 * Outcomes of server contact; setConnectionOk sets OK, setConnectionBad sets the others.
 */
package com.elnezo.hexgain.client.model;

public enum ConnectionStatus {
    FAILED_TO_CONNECT,
    FAILED_TO_SEND,
    NO_RESPONSES,
    OK
    ;

}
