/*
 * Keeps patches in a Vector in the order they were added. For lists built by PatchAccumulator,
 * that is install order. Membership is decided by patch base, not by the full ID.
 */
package com.sun.patchpro.patch;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A PatchList kept in a Vector.
 */
public class PatchListImpl implements PatchList {
  private Vector patches = new Vector();

  public synchronized void add(Patch patch) {
    patches.add(patch);
  }

  public int size() {
    return patches.size();
  }

  public Enumeration elements() {
    return patches.elements();
  }

  public synchronized boolean contains(PatchID patchID) {
    Enumeration enumeration = patches.elements();
    while (enumeration.hasMoreElements()) {
      Patch patch = (Patch)enumeration.nextElement();
      // Only the base is matched. With 123456-05 in the list, contains(123456-07) is true.
      if (patch.getPatchID().getBase().equals(patchID.getBase()))
        return true;
    }
    return false;
  }

  /**
   * The patch IDs, separated by spaces.
   */
  public synchronized String toString() {
    StringBuffer text = new StringBuffer();
    Enumeration enumeration = patches.elements();
    while (enumeration.hasMoreElements())
      text.append(text.length() > 0 ? " " : "").append(enumeration.nextElement());
    return text.toString();
  }
}
