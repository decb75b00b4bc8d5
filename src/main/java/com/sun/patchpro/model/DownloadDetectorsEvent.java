package com.sun.patchpro.model;

/**
 * An event of the downloadDetectors stage; its message tells what happened.
 */
public class DownloadDetectorsEvent extends PatchProEvent {
  public DownloadDetectorsEvent(Object source, String errorMessage) {
    super(source, errorMessage);
  }
}
