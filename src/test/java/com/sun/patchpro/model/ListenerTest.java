/*
 * Tests the typed listeners for detector download, patch download and install, which are
 * registered apart from the fixture's own PatchProListener. A Recorder logs one word per callback
 * so each test can count events by kind.
 */
package com.sun.patchpro.model;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Vector;
import org.junit.Test;

public class ListenerTest extends ModelFixture {
  /** Records the name of each event it gets. */
  static class Recorder implements DownloadDetectorsListener, DownloadPatchListener,
                                   InstallPatchListener {
    Vector events = new Vector();
    public void downloadDetectorsProgress(DownloadDetectorsEvent e) { events.add("detectors"); }
    public void downloadDetectorsDone(DownloadDetectorsEvent e) { events.add("detectorsDone"); }
    public void downloadDetectorsFailed(DownloadDetectorsEvent e) { events.add("detectorsFailed"); }
    public void downloadPatchProgress(DownloadPatchEvent e) { events.add("download"); }
    public void downloadPatchDone(DownloadPatchEvent e) { events.add("downloadDone"); }
    public void downloadPatchFailed(DownloadPatchEvent e) { events.add("downloadFailed"); }
    public void installPatchProgress(InstallPatchEvent e) { events.add("install"); }
    public void installPatchDone(InstallPatchEvent e) { events.add("installDone"); }
    public void installPatchFailed(InstallPatchEvent e) { events.add("installFailed"); }
  }

  /**
   * The casts choose which addListener overload takes the recorder, since Recorder implements all
   * three interfaces and an uncast call would not compile as ambiguous.
   */
  private static void register(PatchProModel model, Recorder recorder) {
    model.addListener((DownloadDetectorsListener)recorder);
    model.addListener((DownloadPatchListener)recorder);
    model.addListener((InstallPatchListener)recorder);
  }

  @Test
  public void detectorDownloadAndInstallListenersGetTheirEvents() throws Exception {
    Recorder recorder = new Recorder();
    Recorder removed = new Recorder();
    register(model, recorder);
    register(model, removed);
    // After removal from each of the three lists, removed is expected to get no events at all.
    model.removeListener((DownloadDetectorsListener)removed);
    model.removeListener((DownloadPatchListener)removed);
    model.removeListener((InstallPatchListener)removed);
    model.downloadPatches();
    await();
    model.installPatches();
    await();
    Vector events = recorder.events;
    assertEquals(1, Collections.frequency(events, "detectorsDone"));
    // Three needed patches give one progress event each for download and install, and one done
    // event per job.
    assertEquals(3, Collections.frequency(events, "download"));
    assertEquals(1, Collections.frequency(events, "downloadDone"));
    assertEquals(3, Collections.frequency(events, "install"));
    assertEquals(1, Collections.frequency(events, "installDone"));
    assertEquals("[]", removed.events.toString());
  }

  @Test
  public void downloadListenerStaysWhenTheCallerGivesTheList() throws Exception {
    Recorder recorder = new Recorder();
    model.addListener((DownloadPatchListener)recorder);
    model.downloadPatches(patches("112233-02 114400-01"), downloads);
    await();
    // With a caller's list no detector download is expected; the download listener gets one
    // progress event per patch and then done.
    assertEquals("[download, download, downloadDone]", recorder.events.toString());
  }
}
