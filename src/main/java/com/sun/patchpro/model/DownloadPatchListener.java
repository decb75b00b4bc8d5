package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Receives the events of the downloadPatch stage.
 */
public interface DownloadPatchListener extends EventListener {
  public void downloadPatchProgress(DownloadPatchEvent event);
  public void downloadPatchDone(DownloadPatchEvent event);
  public void downloadPatchFailed(DownloadPatchEvent event);
}
