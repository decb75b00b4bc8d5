package com.sun.patchpro.database;

import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchID;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The patch database: the latest revision of each patch base, in the order the bases came in.
 */
public class PatchDB {
  private Hashtable latest = new Hashtable();
  private Vector bases = new Vector();

  public void addPatch(Patch patch) {
    PatchID patchID = patch.getPatchID();
    Patch held = (Patch)latest.get(patchID.getBase());
    if (held == null)
      bases.add(patchID.getBase());
    if (held == null || held.getPatchID().getRevision() < patchID.getRevision())
      latest.put(patchID.getBase(), patch);
  }

  /**
   * Returns the highest revision of the patch's base, or null when there is none.
   */
  public Patch getLatestPatch(PatchID patchID) {
    return (Patch)latest.get(patchID.getBase());
  }

  /** The latest revision of every base. */
  public Enumeration getLatestPatches() {
    Vector patches = new Vector();
    for (int i = 0; i < bases.size(); i++)
      patches.add(latest.get(bases.get(i)));
    return patches.elements();
  }
}
