package com.sun.patchpro.model;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.util.NoSuchStateException;

/**
 * Runs the model's stages in order. State n runs one action on the model and keeps its result:
 * 0 begin, 1 target info, 2 detector download, 3 interpreter, 4 patch database, 5 base data
 * detectors, 6 realization detectors, 7 interpreter, 8 sequencer, 9 patch download and 10 patch
 * installation.
 */
public class PatchProStateMachine {
  public static final int NOT_RUN = 0;
  public static final int RUNNING = 1;
  public static final int DONE = 2;
  public static final int FAILED = 3;
  private static final int STATES = 11;

  private PatchProModel model;
  private int[] stateResult = new int[STATES];
  private Object[] actionResult = new Object[STATES];

  public PatchProStateMachine(PatchProProperties properties, PatchProModel model) {
    this.model = model;
  }

  /**
   * Runs every state from "from" to "to". A state below "from" runs first unless it is done
   * already. A failing action marks its state failed and its exception ends the run.
   */
  public synchronized void start(int from, int to) throws Exception {
    checkState(from);
    checkState(to);
    try {
      for (int n = 0; n <= to; n++) {
        if (n < from && stateResult[n] == DONE)
          continue;
        stateResult[n] = RUNNING;
        try {
          actionResult[n] = runAction(n);
        } catch (Exception e) {
          stateResult[n] = FAILED;
          throw e;
        }
        stateResult[n] = DONE;
      }
    } finally {
      model.done();
    }
  }

  private Object runAction(int n) throws Exception {
    switch (n) {
      case 0: model.begin(); return null;
      case 1: return model.runTargetInfo();
      case 2: model.downloadDetectors(); return null;
      case 3: model.createInterpreter(); return null;
      case 4: return model.downloadPatchDB();
      case 5: model.runBaseDataDetectors(); return null;
      case 6: return model.runRealizationDetectors();
      case 7: model.createInterpreter(); return null;
      case 8: return model.runSequencer();
      case 9: return model.performPatchDownload();
      default: return model.performPatchInstallation().getSessionData().getPatchesNotInstalled();
    }
  }

  /**
   * Not synchronized: a cancel reads it while a run holds the machine.
   */
  public int getStateResult(int n) throws NoSuchStateException {
    checkState(n);
    return stateResult[n];
  }

  public Object getActionResult(int n) {
    return actionResult[n];
  }

  /**
   * A host given by the caller: the analysis states count as done; its patch database and all
   * later states are still to run.
   */
  public synchronized void forceHost(ReadOnlyHost host) {
    for (int n = 0; n < STATES; n++)
      stateResult[n] = (n <= 7 && n != 4) ? DONE : NOT_RUN;
    actionResult[1] = host;
  }

  /**
   * A patch list given by the caller: every state up to the sequencer counts as done.
   */
  public synchronized void forcePatchList() {
    for (int n = 0; n <= 8; n++)
      stateResult[n] = DONE;
  }

  private void checkState(int n) throws NoSuchStateException {
    if (n < 0 || n >= STATES)
      throw new NoSuchStateException("No such state: " + n);
  }
}
