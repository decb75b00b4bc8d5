package com.sun.patchpro.model;

/**
 * A failure that ends one part of a job, such as one patch, while the job goes on.
 */
public class NonFatalException extends PatchProException {
  public NonFatalException(String message) {
    super(message);
  }
}
