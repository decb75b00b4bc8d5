package com.sun.patchpro.model;

/**
 * Takes the critical failure messages of the parts that work for the model.
 */
public interface Messagable {
  public void criticalFailure(String failure);
}
