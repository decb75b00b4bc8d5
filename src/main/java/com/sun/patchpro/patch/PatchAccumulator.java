package com.sun.patchpro.patch;

import com.sun.patchpro.database.PatchDB;
import com.sun.patchpro.host.ReadOnlyHost;

import java.util.Enumeration;
import java.util.Locale;

/**
 * Collects the patches a host needs, each after the patches it requires, from the host's patch
 * database.
 */
public class PatchAccumulator {
  private ReadOnlyHost host;
  private PatchListImpl patchList = new PatchListImpl();

  public PatchAccumulator(ReadOnlyHost host, Locale locale) {
    this.host = host;
  }

  /**
   * Adds the latest revision of the patch, after the patches it requires. A patch that the host
   * has installed, or whose base the list holds, is left out.
   *
   * @exception NoSuchPatchException the patch database lacks the patch.
   */
  public void add(PatchID patchID) throws NoSuchPatchException {
    if (host.isPatchInstalled(patchID))
      return;
    PatchDB patchDB = host.getSessionData().getPatchDB();
    Patch patch = patchDB == null ? null : patchDB.getLatestPatch(patchID);
    if (patch == null)
      throw new NoSuchPatchException("No patch " + patchID + " in the patch database");
    if (patchList.contains(patch.getPatchID()) || host.isPatchInstalled(patch.getPatchID()))
      return;
    Enumeration requires = patch.getRequiredPatches();
    while (requires.hasMoreElements())
      add((PatchID)requires.nextElement());
    patchList.add(patch);
  }

  public PatchList getPatchList() {
    return patchList;
  }
}
