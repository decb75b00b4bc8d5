package com.sun.patchpro.util;

/**
 * A state number that the state machine does not have.
 */
public class NoSuchStateException extends Exception {
  public NoSuchStateException(String message) {
    super(message);
  }
}
