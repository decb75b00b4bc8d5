/*
 * Callbacks that a realizationDetector stage listener implements for progress, completion and
 * failure, each given a RealizationDetectorEvent with the stage's message.
 */
package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Receives the events of the realizationDetector stage.
 */
public interface RealizationDetectorListener extends EventListener {
  public void realizationDetectorProgress(RealizationDetectorEvent event);
  public void realizationDetectorDone(RealizationDetectorEvent event);
  public void realizationDetectorFailed(RealizationDetectorEvent event);
}
