package com.sun.patchpro.model;

/**
 * An event of the baseDataDetector stage; its message tells what happened.
 */
public class BaseDataDetectorEvent extends PatchProEvent {
  public BaseDataDetectorEvent(Object source, String errorMessage) {
    super(source, errorMessage);
  }
}
