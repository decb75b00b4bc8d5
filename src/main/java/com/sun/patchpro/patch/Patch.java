package com.sun.patchpro.patch;

import java.util.Enumeration;

/**
 * A patch of the patch database.
 */
public interface Patch {
  public PatchID getPatchID();
  public String getSynopsis();
  /** The names of the packages that the patch patches. */
  public Enumeration getPackages();
  /** The PatchIDs that must be installed before this patch. */
  public Enumeration getRequiredPatches();
}
