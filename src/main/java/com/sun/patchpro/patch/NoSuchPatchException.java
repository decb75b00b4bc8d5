package com.sun.patchpro.patch;

import com.sun.patchpro.model.PatchProException;

/**
 * A patch that the patch database does not hold.
 */
public class NoSuchPatchException extends PatchProException {
  public NoSuchPatchException(String message) {
    super(message);
  }
}
