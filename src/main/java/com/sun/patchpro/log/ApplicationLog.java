package com.sun.patchpro.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The application's log, written through java.util.logging under the logger "com.sun.patchpro".
 * Levels run from 0, the most severe, to 7, debug.
 */
public class ApplicationLog {
  private static ApplicationLog instance = null;
  private Logger logger = Logger.getLogger("com.sun.patchpro");

  public static synchronized ApplicationLog getInstance() {
    if (instance == null)
      instance = new ApplicationLog();
    return instance;
  }

  public void log(Object source, int level, String message, Throwable thrown) {
    Level julLevel = level <= 3 ? Level.SEVERE : level == 4 ? Level.WARNING
        : level <= 6 ? Level.INFO : Level.FINE;
    logger.logp(julLevel, source == null ? null : source.getClass().getName(), null,
        message, thrown);
  }
}
