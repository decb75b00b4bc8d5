package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Receives the events of the sequencer stage.
 */
public interface SequencerListener extends EventListener {
  public void sequencerProgress(SequencerEvent event);
  public void sequencerDone(SequencerEvent event);
  public void sequencerFailed(SequencerEvent event);
}
