package com.sun.patchpro.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The message catalog, com/sun/patchpro/util/Messages.properties, for a locale.
 */
public class LocalizedMessages {
  private ResourceBundle bundle;

  public LocalizedMessages(Locale locale) {
    bundle = ResourceBundle.getBundle("com.sun.patchpro.util.Messages",
        locale == null ? Locale.getDefault() : locale);
  }

  /**
   * Returns the catalog's text for the key, or the key itself when the catalog lacks it.
   */
  public String getMessage(String key) {
    try {
      return bundle.getString(key);
    } catch (RuntimeException e) {
      return key;
    }
  }
}
