package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Receives the events of the installPatch stage.
 */
public interface InstallPatchListener extends EventListener {
  public void installPatchProgress(InstallPatchEvent event);
  public void installPatchDone(InstallPatchEvent event);
  public void installPatchFailed(InstallPatchEvent event);
}
