package com.sun.patchpro.patch;

import java.util.Enumeration;

/**
 * An ordered list of patches, in the order they are to be installed.
 */
public interface PatchList {
  public void add(Patch patch);
  public int size();
  /** The patches, in order. */
  public Enumeration elements();
  /** True when the list holds a patch of the same base. */
  public boolean contains(PatchID patchID);
}
