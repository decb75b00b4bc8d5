package com.sun.patchpro.model;

import com.sun.patchpro.util.LocalizedMessages;

/**
 * A failure of PatchPro. A message that is a key of the message catalog reads as the catalog's
 * text; any other message stays as it is.
 */
public class PatchProException extends Exception {
  public PatchProException(String message) {
    super(new LocalizedMessages(PatchProProperties.getInstance().getLocale()).getMessage(message));
  }
}
