package com.sun.patchpro.model;

import com.sun.patchpro.util.LocalizedMessages;

/**
 * A failure that stops a job; its message is the catalog's text of the message key followed by
 * that of the remedy key.
 */
public class InternalErrorException extends PatchProException {
  public InternalErrorException(String name, String messageKey, String remedyKey, int severity) {
    super(text(messageKey) + " " + text(remedyKey));
  }

  private static String text(String key) {
    return new LocalizedMessages(PatchProProperties.getInstance().getLocale()).getMessage(key);
  }
}
