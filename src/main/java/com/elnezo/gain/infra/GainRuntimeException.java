/*
 * Unchecked exception that carries a message and, optionally, the cause it wraps.
 */
package com.elnezo.gain.infra;

public class GainRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -4342740799204594522L;

	public GainRuntimeException(String message) {
		super(message);
	}

	public GainRuntimeException(String message, Throwable cause) {
		super(message,cause);
	}

}
