package com.sun.patchpro.util;

/**
 * How far a stage has come, from 0 to 100.
 */
public class Percentage {
  private int percentage;

  public Percentage(int percentage) {
    this.percentage = percentage;
  }

  public synchronized int getPercentage() {
    return percentage;
  }

  public synchronized void setPercentage(int percentage) {
    this.percentage = percentage;
  }
}
