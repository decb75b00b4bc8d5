/*
 * Callbacks that a baseDataDetector stage listener implements for progress, completion and
 * failure, each given a BaseDataDetectorEvent with the stage's message.
 */
package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Receives the events of the baseDataDetector stage.
 */
public interface BaseDataDetectorListener extends EventListener {
  public void baseDataDetectorProgress(BaseDataDetectorEvent event);
  public void baseDataDetectorDone(BaseDataDetectorEvent event);
  public void baseDataDetectorFailed(BaseDataDetectorEvent event);
}
