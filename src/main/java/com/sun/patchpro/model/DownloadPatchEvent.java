package com.sun.patchpro.model;

/**
 * An event of the downloadPatch stage; its message tells what happened.
 */
public class DownloadPatchEvent extends PatchProEvent {
  public DownloadPatchEvent(Object source, String errorMessage) {
    super(source, errorMessage);
  }
}
