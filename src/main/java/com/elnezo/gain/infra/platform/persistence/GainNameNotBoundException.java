/*
 * Checked error thrown by get when no object is bound to the requested name.
 */
package com.elnezo.gain.infra.platform.persistence;

public class GainNameNotBoundException extends Exception {

  private static final long serialVersionUID = 1L;

  public GainNameNotBoundException(String message) {
    super(message);
  }
}
