package com.sun.patchpro.model;

/**
 * An event of the realizationDetector stage; its message tells what happened.
 */
public class RealizationDetectorEvent extends PatchProEvent {
  public RealizationDetectorEvent(Object source, String errorMessage) {
    super(source, errorMessage);
  }
}
