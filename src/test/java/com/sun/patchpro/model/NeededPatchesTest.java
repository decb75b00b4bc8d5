package com.sun.patchpro.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.patchpro.interpreter.ParseError;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.PatchAccumulator;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.util.NoResultException;

import org.junit.Test;

public class NeededPatchesTest extends ModelFixture {
  @Test
  public void newModelAnalysesThenSequences() throws Exception {
    model.assessNeededPatches();
    await();
    assertEquals("114400-01 112233-02 118000-01", model.getNeededPatches().toString());
    assertEquals(100, model.getPatchProProgress().getPercentage());
    // A full run leaves every state from 0 to 8 of the state machine marked DONE, not just the
    // last one.
    for (int state = 0; state <= 8; state++)
      assertEquals(PatchProStateMachine.DONE, model.stateMachine.getStateResult(state));
  }

  @Test
  public void afterAnalysisOnlyTheSequencerRuns() throws Exception {
    model.analyzeHost();
    await();
    // Clearing the recorded progress makes the next assertion see only the second call's messages:
    // the two sequencing messages, with no analysis step repeated.
    progress.clear();
    model.assessNeededPatches();
    await();
    assertEquals("[Sequencing the patches of the target host., "
        + "the target host needs 3 patches.]", progress.toString());
    assertEquals("114400-01 112233-02 118000-01", model.getNeededPatches().toString());
    assertEquals(100, model.getPatchProProgress().getPercentage());
  }

  @Test
  public void imagedHostAndAssociatesGetTheirOwnLists() throws Exception {
    model.setHost(imagedHost());
    model.assessNeededPatches();
    await();
    assertEquals("114400-01 112233-02 117000-01", model.getNeededPatches().toString());
    // Associates are looked up by address; each gets its own needed list, separate from the main
    // host's list.
    assertEquals("118000-01", model.getNeededPatches("127.0.0.2").toString());
    assertEquals("116000-01", model.getNeededPatches("127.0.0.3").toString());
    assertEquals("[118000-01]",
        list(model.evaluatePatchListExpression("(118000-01 | 113000-03)", "127.0.0.2")));
    // The expression and exit-code calls take the associate address as an extra argument, so they
    // are judged against that associate rather than the main host.
    assertEquals(1, model.getExitCode("118000-01", "127.0.0.2"));
    assertEquals("118000-01", accumulate(model.getPatchAccumulator("127.0.0.2"), "118000-01"));
  }

  /**
   * Adds each space-separated ID to the accumulator in order and returns the list it keeps, so
   * tests can compare the ordering rules as one string.
   */
  private static String accumulate(PatchAccumulator accumulator, String patchIDs)
      throws Exception {
    for (String patchID : patchIDs.split(" "))
      accumulator.add(new PatchID(patchID));
    return accumulator.getPatchList().toString();
  }

  @Test
  public void patchListExpressions() throws Exception {
    model.setHost(imagedHost());
    // This list form tolerates doubled spaces and skips the unknown word "bogus", whereas
    // getExitCode rejects plain juxtaposition ("112233-02 118000-01" below).
    assertEquals("[112233-02, 118000-01]",
        list(model.evaluatePatchListExpression("112233-02  bogus 118000-01")));
    assertEquals("[118000-01]",
        list(model.evaluatePatchListExpression("(112233-02 | 113000-03) & 118000-01")));
    // An empty expression yields an empty list, but null throws ParseError like a truncated
    // expression.
    assertEquals("[]", list(model.evaluatePatchListExpression("")));
    for (String bad : new String[] {null, "(112233-02 &"}) {
      try {
        model.evaluatePatchListExpression(bad);
        fail(bad);
      } catch (ParseError e) {
        // expected
      }
    }
  }

  @Test
  public void interpreterGrammar() throws Exception {
    model.setHost(imagedHost());
    assertEquals(0, model.getExitCode("113000-03"));
    assertEquals(0, model.getExitCode("113000-02"));
    // 113000-02 (a lower revision than 113000-03) yields 0, but the higher 113000-04 yields 1.
    assertEquals(1, model.getExitCode("113000-04"));
    assertEquals(0, model.getExitCode("113000-03 | 112233-02 & 118000-01"));
    // Parenthesising the "|" changes the result from 0 to 1, so "&" binds tighter than "|".
    assertEquals(1, model.getExitCode("(113000-03 | 112233-02) & 118000-01"));
    assertEquals(1, model.getExitCode("112233-02 & 113000-03"));
    assertEquals("[112233-02]", list(model.evaluatePatchListExpression("(112233-02 | 118000-01)")));
    assertEquals("[112233-02, 118000-01]",
        list(model.evaluatePatchListExpression("(112233-02 & (118000-01 & 112233-02))")));
    for (String bad : new String[] {"(112233-02", "112233-02 )", "& 112233-02", "112233-02 |",
        "112233-02 118000-01", "()", "x1"}) {
      try {
        model.getExitCode(bad);
        fail(bad);
      } catch (ParseError e) {
        // expected
      }
    }
  }

  @Test
  public void accumulatorOrdersRequiredPatchesFirst() throws Exception {
    try {
      // Before any host is set, asking for an accumulator throws NoResultException.
      model.getPatchAccumulator();
      fail("no host");
    } catch (NoResultException e) {
      // expected
    }
    model.setHost(imagedHost());
    model.assessNeededPatches();
    await();
    // Adding 112233-01 gives 112233-02 with 114400-01 placed ahead of it, so the older revision is
    // replaced by the latest one and a required patch comes first.
    assertEquals("114400-01 112233-02", accumulate(model.getPatchAccumulator(), "112233-01"));
    assertEquals("114400-01 112233-02", accumulate(model.getPatchAccumulator(),
        "114400-01 112233-02 114400-01 113000-01"));
    // This yields an empty list after the earlier additions, so each getPatchAccumulator call
    // returns an accumulator without the patches added before.
    assertEquals("", accumulate(model.getPatchAccumulator(), "113000-02"));
    try {
      model.getPatchAccumulator().add(new PatchID("999999-01"));
      fail("a patch the database lacks");
    } catch (NoSuchPatchException e) {
      // expected
    }
  }

  @Test
  public void cancelStopsTheSequencerOnlyWhileItRuns() throws Exception {
    // Shutting down and cancelling while nothing runs must not stop the later run from starting;
    // the cancel only takes effect once the sequencer is running.
    model.shutdown();
    model.cancelSequencer();
    model.setHost(imagedHost());
    // The fixture runs this hook on progress reports, so the cancel lands while the job is under
    // way.
    onProgress = new Runnable() {
      public void run() {
        model.cancelSequencer();
      }
    };
    model.assessNeededPatches();
    await();
    assertTrue(failures.toString(), failures.contains("Sequencer cancelled."));
    // A cancelled sequence reports "Sequencer cancelled." as a failure and leaves the needed list
    // empty.
    assertEquals("", model.getNeededPatches().toString());
    model.shutdown();
  }
}
