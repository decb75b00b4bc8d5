package com.sun.patchpro.analysis;

import com.sun.patchpro.model.PatchProException;

/**
 * A step past the first or the last interactive detector.
 */
public class NoMoreDetectorsException extends PatchProException {
  public NoMoreDetectorsException(String message) {
    super(message);
  }
}
