/*
 * Tests the model's patch download jobs, each started on the fixture's model and awaited before
 * its results are checked. They cover a caller's list and directory, a download after a separate
 * assessment, a fresh model that runs the earlier stages itself, a source that does not answer,
 * and a sequencing failure that stops the run before the download.
 */
package com.sun.patchpro.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;

public class DownloadTest extends ModelFixture {
  /**
   * Sorting makes the assertion independent of the order File.list returns; if the directory does
   * not exist, list returns null and the sort throws.
   */
  private static String files(File directory) {
    String[] names = directory.list();
    Arrays.sort(names);
    return Arrays.asList(names).toString();
  }

  @Test
  public void callersListLandsInTheDirectory() throws Exception {
    File directory = new File(tmp.getRoot(), "mine");
    // The test expects 112233-01 to be unavailable from the sample server and the other two to
    // land, with one progress event per patch in list order.
    model.downloadPatches(patches("112233-01 112233-02 114400-01"), directory);
    await();
    assertEquals("[112233-02.zip, 114400-01.zip]", files(directory));
    assertEquals("112233-01", model.getUnavailablePatches().toString());
    assertEquals(3, progress.size());
    assertTrue(progress.get(0).toString().startsWith("Unable to download 112233-01.zip"));
    assertTrue(progress.get(1).toString().startsWith("Downloaded 112233-02.zip"));
  }

  @Test
  public void afterAssessmentOnlyTheDownloadRuns() throws Exception {
    model.assessNeededPatches();
    await();
    // Drops the assessment's events so the count below covers only the download.
    progress.clear();
    model.downloadPatches(true);
    await();
    assertEquals("[112233-02.zip, 114400-01.zip, 118000-01.zip]", files(downloads));
    assertEquals(3, progress.size());
    assertEquals("", model.getUnavailablePatches().toString());
    assertEquals(100, model.getPatchProProgress().getPercentage());
  }

  @Test
  public void newModelAnalysesSequencesAndDownloads() throws Exception {
    model.downloadPatches();
    await();
    assertEquals("[112233-02.zip, 114400-01.zip, 118000-01.zip]", files(downloads));
    // A fresh model's downloadPatches is expected to run the earlier stages as well, and the
    // needed list comes back in sequenced order, 114400-01 before 112233-02, not in numeric order.
    assertEquals("114400-01 112233-02 118000-01", model.getNeededPatches().toString());
    assertEquals(PatchProStateMachine.DONE, model.stateMachine.getStateResult(9));
    assertTrue(progress.contains("Downloaded 118000-01.zip to " + downloads));
  }

  @Test
  public void sourceThatDoesNotAnswerLeavesEveryPatchUnavailable() throws Exception {
    // deadSource returns a port that was free and is closed again, so every fetch fails to
    // connect; one failure event per patch is expected.
    properties.setProperty("patchpro.patch.source", deadSource());
    model.downloadPatches(patches("112233-02 114400-01"), downloads);
    await();
    assertEquals("112233-02 114400-01", model.getUnavailablePatches().toString());
    assertEquals(2, failures.size());
  }

  @Test
  public void failedSequencingStopsTheRunBeforeTheDownload() throws Exception {
    File server = tmp.newFolder("server");
    // The server holds an empty detectors file and a one-line patch database. The test expects
    // state 8 to fail with a message about 118000-01 and state 9 never to run.
    Files.write(new File(server, "detectors.txt").toPath(), new byte[0]);
    Files.writeString(new File(server, "patchdb.txt").toPath(), "118000-01|fix|SUNWesu|199999-01\n");
    properties.setProperty("patchpro.patch.source", "file:" + server);
    model.downloadPatches();
    await();
    assertEquals(PatchProStateMachine.FAILED, model.stateMachine.getStateResult(8));
    assertEquals(PatchProStateMachine.NOT_RUN, model.stateMachine.getStateResult(9));
    assertTrue(failures.toString(), failures.lastElement().toString().startsWith("Patch 118000-01"));
  }
}
