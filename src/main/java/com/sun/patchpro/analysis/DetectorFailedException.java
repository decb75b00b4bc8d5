package com.sun.patchpro.analysis;

import com.sun.patchpro.model.PatchProException;

/**
 * A detector, or the analysis it belongs to, that failed.
 */
public class DetectorFailedException extends PatchProException {
  public DetectorFailedException(String message) {
    super(message);
  }
}
