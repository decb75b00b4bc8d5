/*
 * Tests host analysis on the fixture's copy of the sample host: the abbreviated host, full
 * analysis with realizations, stepping through interactive detectors and handing answers back,
 * cancelling realization detectors, and an install root with no package database. Operating system
 * facts are compared with uname output, so the expected values follow the machine running the
 * test.
 */
package com.sun.patchpro.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.NoMoreDetectorsException;
import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.util.InteractionSet;

import org.junit.Test;

public class HostAnalysisTest extends ModelFixture {
  /**
   * Expectations shared by the abbreviated and the full host: facts match uname, there are three
   * packages in sorted order and one installed patch.
   */
  private void assertSampleHost(ReadOnlyHost host) throws Exception {
    assertEquals(uname("-s"), host.getOperatingSystem());
    assertEquals(uname("-r"), host.getOSRelease());
    assertEquals(uname("-i"), host.getPlatform());
    assertEquals(uname("-p"), host.getArchitecture());
    assertEquals("[SUNWcsl, SUNWcsr, SUNWesu]", list(host.getPackages()));
    assertEquals("[113000-03]", list(host.getInstalledPatches()));
  }

  @Test
  public void abbreviatedHostHasFactsPackagesAndPatches() throws Exception {
    model.generateAbbreviatedHost();
    await();
    assertSampleHost(model.getAbbreviatedHost());
    assertTrue(model.isAbbreviatedHost());
    assertTrue(progress.contains("Read package SUNWcsr"));
    assertEquals("[]", failures.toString());
  }

  @Test
  public void analyzedHostHasRealizations() throws Exception {
    model.analyzeHost();
    await();
    ReadOnlyHost host = model.getHost();
    assertSampleHost(host);
    // The test expects TRUE and FALSE from detectors that ran, and null for 116000, which the next
    // test shows is interactive and so has no answer until one is handed back.
    assertEquals(Boolean.TRUE, host.getRealization("118000"));
    assertEquals(Boolean.FALSE, host.getRealization("117000"));
    assertNull(host.getRealization("116000"));
    assertEquals(100, model.getPatchProProgress().getPercentage());
    assertEquals("[]", failures.toString());
  }

  @Test
  public void interactiveDetectorsRecordTheAnswersHandedBack() throws Exception {
    model.analyzeHost();
    await();
    // Called after analysis has finished; the walk starts before the first detector, so there is
    // no prior yet.
    model.initializeInteractiveDetectors();
    assertFalse(model.hasPriorInteractiveDetector());
    InteractionSet first = model.nextInteractiveDetector();
    assertEquals("116000", first.getDetectorID());
    assertEquals("Does this host run a graphical console?", first.getQuestion());
    InteractionSet second = model.nextInteractiveDetector();
    assertEquals("115000", second.getDetectorID());
    assertFalse(model.hasNextInteractiveDetector());
    // Stepping past the last detector is expected to throw NoMoreDetectorsException, not to return
    // null.
    try {
      model.nextInteractiveDetector();
      fail("next past the last detector");
    } catch (NoMoreDetectorsException e) {
      // expected
    }
    assertTrue(model.hasPriorInteractiveDetector());
    // prior from the second detector returns the very object handed out first, and a further prior
    // fails because first is the start.
    assertEquals(first, model.priorInteractiveDetector());
    try {
      model.priorInteractiveDetector();
      fail("prior before the first detector");
    } catch (NoMoreDetectorsException e) {
      // expected
    }
    // Only first is handed back through setInteractionSet; second gets an answer but is never set,
    // so its answer must not reach the host.
    first.setAnswer(Boolean.FALSE);
    model.setInteractionSet(first);
    second.setAnswer(Boolean.TRUE);
    try {
      // A new set carrying a detector ID that was handed out is still refused, so the model is
      // expected to match the instance it handed out, not the ID.
      model.setInteractionSet(new InteractionSet("115000", "Is this host a cluster node?"));
      fail("a set the analyzer did not hand out");
    } catch (DetectorFailedException e) {
      // expected
    }
    model.finishedInteractiveDetectors();
    assertEquals(Boolean.FALSE, model.getHost().getRealization("116000"));
    assertNull("not handed back", model.getHost().getRealization("115000"));
  }

  @Test
  public void cancelStopsTheRealizationDetectorsOnlyWhileTheyRun() throws Exception {
    // A cancel issued before any job runs is expected to be ignored; the second cancel fires on
    // every progress event, so it lands once the realization detectors are running.
    model.cancelRealizationDetectors();
    onProgress = new Runnable() {
      public void run() {
        model.cancelRealizationDetectors();
      }
    };
    model.analyzeHost();
    await();
    assertTrue(failures.contains("Realization detectors cancelled."));
    // Progress from the states before the cancel is still expected.
    assertTrue("states before 6 ran", progress.contains("Read package SUNWcsr"));
    assertNull(model.getHost().getRealization("118000"));
  }

  @Test
  public void rootWithoutPackageDatabaseFails() throws Exception {
    // An empty folder as install root has no package database; the failure is expected both in the
    // event and from getPatchProFailure.
    properties.setProperty("patchpro.install.root", tmp.newFolder("empty").getPath());
    model.analyzeHost();
    await();
    assertTrue(failures.toString(), failures.toString().contains("No package database at "));
    assertTrue(model.getPatchProFailure().getMessage().contains("No package database at "));
  }
}
