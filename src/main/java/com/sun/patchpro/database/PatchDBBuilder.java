package com.sun.patchpro.database;

import com.sun.patchpro.util.Percentage;

/**
 * Builds a patch database.
 */
public interface PatchDBBuilder {
  /** How far the current build has come. */
  public Percentage percentComplete();
}
