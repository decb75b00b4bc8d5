package com.sun.patchpro.log;

/**
 * The log that PatchPro's classes write to; it hands each entry to its logger.
 */
public class PatchProLog {
  private static PatchProLog instance = null;
  private ApplicationLog logger = ApplicationLog.getInstance();

  public static synchronized PatchProLog getInstance() {
    if (instance == null)
      instance = new PatchProLog();
    return instance;
  }

  public void setLogger(ApplicationLog logger) {
    this.logger = logger;
  }

  public void println(Object source, int level, String message) {
    logger.log(source, level, message, null);
  }

  public void printStackTrace(Object source, int level, Throwable thrown) {
    logger.log(source, level, String.valueOf(thrown), thrown);
  }
}
