package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.util.InteractionSet;

import java.util.Vector;

/**
 * Walks the interactive detectors of a host, one InteractionSet at a time, and records the
 * answers handed back on the host as realizations. A null host has no detectors.
 */
public class InteractiveAnalyzer {
  private Host host;
  private Vector interactionSets;
  private Vector answered = new Vector();
  private int current = -1;

  public InteractiveAnalyzer(Host host) {
    this.host = host;
    interactionSets = host == null ? new Vector() : host.getSessionData().getInteractionSets();
  }

  public boolean hasNextInteractiveDetector() {
    return current < interactionSets.size() - 1;
  }

  public boolean hasPriorInteractiveDetector() {
    return current > 0;
  }

  public InteractionSet nextInteractiveDetector() throws NoMoreDetectorsException {
    if (!hasNextInteractiveDetector())
      throw new NoMoreDetectorsException("No interactive detector after this one.");
    return (InteractionSet)interactionSets.get(++current);
  }

  public InteractionSet priorInteractiveDetector() throws NoMoreDetectorsException {
    if (!hasPriorInteractiveDetector())
      throw new NoMoreDetectorsException("No interactive detector before this one.");
    return (InteractionSet)interactionSets.get(--current);
  }

  /**
   * Takes back an answered InteractionSet that this analyzer handed out.
   */
  public void setInteractionSet(InteractionSet interactionSet) throws DetectorFailedException {
    if (!interactionSets.contains(interactionSet))
      throw new DetectorFailedException("Not an interactive detector of this host: " +
          (interactionSet == null ? null : interactionSet.getDetectorID()));
    if (!answered.contains(interactionSet))
      answered.add(interactionSet);
  }

  /**
   * Records the answers handed back as the realizations of their detectors.
   */
  public void finished() {
    for (int i = 0; i < answered.size(); i++) {
      InteractionSet interactionSet = (InteractionSet)answered.get(i);
      if (interactionSet.getAnswer() != null)
        host.setRealization(interactionSet.getDetectorID(),
            interactionSet.getAnswer().booleanValue());
    }
  }
}
