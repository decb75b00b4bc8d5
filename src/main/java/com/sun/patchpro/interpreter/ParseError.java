package com.sun.patchpro.interpreter;

/**
 * A patch expression that is not well formed.
 */
public class ParseError extends Exception {
  public ParseError(String message) {
    super(message);
  }
}
