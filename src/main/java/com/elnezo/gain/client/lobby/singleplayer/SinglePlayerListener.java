package com.elnezo.gain.client.lobby.singleplayer;

/**
 * Receives reconciler status updates, possibly on the reconciler's own thread.
 */
public interface SinglePlayerListener {
  /**
   * Exceptions thrown here are logged and ignored; a repeated state is not delivered.
   */
  void onStatus(SinglePlayerStatus status);
}
