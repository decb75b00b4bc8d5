/*
 * Holds a validated patch identifier. Only six digits, a hyphen and two digits are accepted, and
 * the base and revision are cut from fixed positions.
 */
package com.sun.patchpro.patch;

/**
 * A patch ID, "NNNNNN-NN": a six-digit base and a two-digit revision.
 */
public class PatchID {
  private String patchID;

  public PatchID(String patchID) throws MalformedPatchException {
    if (patchID == null || !patchID.matches("\\d{6}-\\d{2}"))
      throw new MalformedPatchException("Malformed patch ID: " + patchID);
    this.patchID = patchID;
  }

  public String getPatchID() {
    return patchID;
  }

  public String getBase() {
    return patchID.substring(0, 6);
  }

  /**
   * For 123456-07 the revision is parsed from index 7, giving 7, and the base is 123456.
   */
  public int getRevision() {
    return Integer.parseInt(patchID.substring(7));
  }

  /**
   * This compares the whole string, so two revisions of the same base are unequal, unlike
   * PatchList.contains.
   */
  public boolean equals(Object other) {
    return other instanceof PatchID && patchID.equals(((PatchID)other).patchID);
  }

  public int hashCode() {
    return patchID.hashCode();
  }

  public String toString() {
    return patchID;
  }
}
