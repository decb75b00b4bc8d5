package com.sun.patchpro.model;

/**
 * An event of the sequencer stage; its message tells what happened.
 */
public class SequencerEvent extends PatchProEvent {
  public SequencerEvent(Object source, String errorMessage) {
    super(source, errorMessage);
  }
}
