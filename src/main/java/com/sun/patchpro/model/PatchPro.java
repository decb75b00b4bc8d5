package com.sun.patchpro.model;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.patch.PatchList;

import java.io.File;

/**
 * The jobs of PatchPro that a client program calls. Each job runs on a thread of its own and
 * ends with a patchproDone event to the registered listeners.
 */
public interface PatchPro {
  public void addListener(PatchProListener listener);
  public void analyzeHost();
  public void assessNeededPatches();
  public void downloadPatches(boolean hostAnalyzed);
  public void installPatches(File backoutDestination);
  public ReadOnlyHost getHost();
  public PatchList getNeededPatches();
  public PatchList getUnavailablePatches();
  public PatchList getUninstalledPatches();
  public Throwable getPatchProFailure();
}
