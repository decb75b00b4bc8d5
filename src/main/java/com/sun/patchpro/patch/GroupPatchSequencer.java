/*
 * Builds an install-ordered list of needed patches for the target host and then for each
 * associate, and stores each list in that host's session data. For each latest patch in a host's
 * database that patches an installed package and whose base is not marked unrealized, a per-host
 * PatchAccumulator adds the patch after the patches it requires. Progress, done and failure events
 * go to the registered SequencerListeners, and status tracks the share of hosts finished. Any
 * failure, including a cancel, is logged, dispatched and thrown, which ends the whole run. Hosts
 * already processed keep their lists.
 */
package com.sun.patchpro.patch;

import com.sun.patchpro.database.PatchDB;
import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.SequencerEvent;
import com.sun.patchpro.model.SequencerListener;
import com.sun.patchpro.util.Percentage;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
 * Works out the patches that a host and each of its associates need: the latest revision of
 * every patch in its database that patches an installed package, is not installed, and whose
 * base has no realization recorded false, in install order.
 */
public class GroupPatchSequencer {
  private static final int PROGRESS = 0;
  private static final int DONE = 1;
  private static final int FAILED = 2;

  private ReadOnlyHost host;
  private Locale locale;
  private boolean cancelled = false;
  private Percentage status = new Percentage(0);
  private Vector listeners = new Vector();
  private PatchProLog log = PatchProLog.getInstance();

  public GroupPatchSequencer(ReadOnlyHost host, Locale locale) {
    this.host = host;
    this.locale = locale;
  }

  /**
   * Sets the patches required of the host and of each associate.
   */
  public void getPatchLists() throws PatchProException {
    // The target host goes in first, so index 0 is always the target host. Associates follow in
    // enumeration order.
    Vector hosts = new Vector();
    hosts.add(host);
    Enumeration associates = host.getAssociates();
    while (associates.hasMoreElements())
      hosts.add(associates.nextElement());
    // The Percentage is replaced, not reset, so a caller still holding the one from an earlier
    // getStatus call sees no further updates.
    status = new Percentage(0);
    for (int i = 0; i < hosts.size(); i++) {
      ReadOnlyHost current = (ReadOnlyHost)hosts.get(i);
      String name = i == 0 ? "the target host" : current.getAddress();
      dispatch(PROGRESS, "Sequencing the patches of " + name + ".");
      PatchDB patchDB = current.getSessionData().getPatchDB();
      // fail always throws, so a host without a database stops the run before the null is used.
      if (patchDB == null)
        fail("No patch database for " + name + ".");
      // A new accumulator is made for each host, so duplicate and installed checks stay within
      // that host.
      PatchAccumulator accumulator = new PatchAccumulator(current, locale);
      Enumeration patches = patchDB.getLatestPatches();
      while (patches.hasMoreElements()) {
        // This is checked before each patch, so a cancel takes effect between patches. Hosts
        // already finished keep the lists set for them.
        if (cancelled)
          fail("Sequencer cancelled.");
        Patch patch = (Patch)patches.nextElement();
        // Boolean.FALSE.equals is false for both null and TRUE, so a base with no recorded
        // realization is still sequenced.
        if (patchesInstalledPackage(current, patch) &&
            !Boolean.FALSE.equals(current.getRealization(patch.getPatchID().getBase()))) {
          try {
            // The accumulator puts required patches ahead of this one. It skips patches the host
            // has installed and any whose base the list already holds.
            accumulator.add(patch.getPatchID());
          } catch (NoSuchPatchException e) {
            // A missing required patch ends the run for every host, not only this one.
            fail("Patch " + patch + " of " + name + ": " + e.getMessage());
          }
        }
      }
      current.getSessionData().setPatchesRequired(accumulator.getPatchList());
      // This is the share of hosts done, using integer division. With three hosts it reads 33, 66,
      // then 100.
      status.setPercentage((i + 1) * 100 / hosts.size());
      dispatch(PROGRESS, name + " needs " + accumulator.getPatchList().size() + " patches.");
    }
    dispatch(DONE, "Sequencing done.");
  }

  /**
   * Returns true as soon as any listed package is installed on the host. A patch with no packages
   * never qualifies.
   */
  private boolean patchesInstalledPackage(ReadOnlyHost current, Patch patch) {
    Enumeration packages = patch.getPackages();
    while (packages.hasMoreElements())
      if (current.isPackageInstalled((String)packages.nextElement()))
        return true;
    return false;
  }

  /**
   * Logs at level 3, tells the listeners, then throws, so a call to it never returns normally.
   */
  private void fail(String message) throws PatchProException {
    log.println(this, 3, message);
    dispatch(FAILED, message);
    throw new PatchProException(message);
  }

  public Percentage getStatus() {
    return status;
  }

  public void cancel() {
    cancelled = true;
  }

  public void addSequencerListener(SequencerListener listener) {
    listeners.addElement(listener);
  }

  public void removeSequencerListener(SequencerListener listener) {
    listeners.removeElement(listener);
  }

  /**
   * Calls the listeners in the order they were added, on the caller's thread. Any kind other than
   * PROGRESS or DONE goes to sequencerFailed.
   */
  private void dispatch(int kind, String message) {
    SequencerEvent event = new SequencerEvent(this, message);
    Enumeration enumeration = listeners.elements();
    while (enumeration.hasMoreElements()) {
      SequencerListener listener = (SequencerListener)enumeration.nextElement();
      if (kind == PROGRESS)
        listener.sequencerProgress(event);
      else if (kind == DONE)
        listener.sequencerDone(event);
      else
        listener.sequencerFailed(event);
    }
  }
}
