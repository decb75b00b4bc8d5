package com.sun.patchpro.database;

import com.sun.patchpro.model.PatchProException;

/**
 * A patch database that could not be built.
 */
public class DBBuilderFailedException extends PatchProException {
  public DBBuilderFailedException(String message) {
    super(message);
  }
}
