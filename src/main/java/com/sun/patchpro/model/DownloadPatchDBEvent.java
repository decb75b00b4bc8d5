package com.sun.patchpro.model;

/**
 * An event of the downloadPatchDB stage; its message tells what happened.
 */
public class DownloadPatchDBEvent extends PatchProEvent {
  public DownloadPatchDBEvent(Object source, String errorMessage) {
    super(source, errorMessage);
  }
}
