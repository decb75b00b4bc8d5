package com.sun.patchpro.model;

/**
 * An event of the installPatch stage; its message tells what happened.
 */
public class InstallPatchEvent extends PatchProEvent {
  public InstallPatchEvent(Object source, String errorMessage) {
    super(source, errorMessage);
  }
}
