package com.sun.patchpro.model;

import java.util.EventObject;

/**
 * An event of the model or of one of its stages, with an optional message.
 */
public class PatchProEvent extends EventObject {
  private String errorMessage;

  public PatchProEvent(Object source) {
    this(source, null);
  }

  public PatchProEvent(Object source, String errorMessage) {
    super(source);
    this.errorMessage = errorMessage;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
