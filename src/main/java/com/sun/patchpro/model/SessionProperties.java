package com.sun.patchpro.model;

import java.util.Properties;

/**
 * The properties of one session; what it does not set itself it reads from the PatchPro
 * properties.
 */
public class SessionProperties extends Properties {
  public SessionProperties() {
    super(PatchProProperties.getInstance());
  }
}
