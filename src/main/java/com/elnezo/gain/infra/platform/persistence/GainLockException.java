/*
 * Unchecked error thrown when a named lock is not acquired in time or the wait is interrupted.
 */
package com.elnezo.gain.infra.platform.persistence;

public class GainLockException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public GainLockException(String message) {
    super(message);
  }

  public GainLockException(String message, Throwable cause) {
    super(message, cause);
  }

}
