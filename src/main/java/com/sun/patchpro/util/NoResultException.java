package com.sun.patchpro.util;

/**
 * A request that has no result, such as one for the host before there is one.
 */
public class NoResultException extends RuntimeException {
  public NoResultException(String message) {
    super(message);
  }
}
