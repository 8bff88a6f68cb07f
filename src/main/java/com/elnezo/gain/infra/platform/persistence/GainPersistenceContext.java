/*
 * Holds the single process-wide data manager in a static field; it returns null until
 * setDataManager is called.
 */
package com.elnezo.gain.infra.platform.persistence;

public class GainPersistenceContext {

  private static GainDataManager dataManager = null;

  public static void setDataManager(GainDataManager _dataManager) {
    dataManager = _dataManager;
  }

  public static GainDataManager getDataManager() {
    return dataManager;
  }
}
