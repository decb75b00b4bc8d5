/*
 * Holds a patch's ID, synopsis, package names and required PatchIDs. The constructor keeps the
 * given Vectors themselves, so the enumerations returned later reflect any change the caller makes
 * to them.
 */
package com.sun.patchpro.patch;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A patch: its ID, synopsis, package names and required PatchIDs.
 */
public class PatchImpl implements Patch {
  private PatchID patchID;
  private String synopsis;
  private Vector packages;
  private Vector requiredPatches;

  public PatchImpl(PatchID patchID, String synopsis, Vector packages, Vector requiredPatches) {
    this.patchID = patchID;
    this.synopsis = synopsis;
    this.packages = packages;
    this.requiredPatches = requiredPatches;
  }

  public PatchID getPatchID() {
    return patchID;
  }

  public String getSynopsis() {
    return synopsis;
  }

  public Enumeration getPackages() {
    return packages.elements();
  }

  public Enumeration getRequiredPatches() {
    return requiredPatches.elements();
  }

  /**
   * Returns the bare ID string, for example 123456-07, which the status mail and log messages
   * print.
   */
  public String toString() {
    return patchID.getPatchID();
  }
}
