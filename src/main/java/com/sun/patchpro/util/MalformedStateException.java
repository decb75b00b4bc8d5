package com.sun.patchpro.util;

/**
 * A state of the state machine that is not well formed.
 */
public class MalformedStateException extends Exception {
  public MalformedStateException(String message) {
    super(message);
  }
}
