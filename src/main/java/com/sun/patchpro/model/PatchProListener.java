package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Receives the events of a job of the model: progress on the way, failures, and done when the
 * job's run has ended.
 */
public interface PatchProListener extends EventListener {
  public void patchproProgress(PatchProEvent event);
  public void patchproDone(PatchProEvent event);
  public void patchproFailed(PatchProEvent event);
}
