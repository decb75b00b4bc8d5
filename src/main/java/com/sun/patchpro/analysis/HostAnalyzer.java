/*
 * Gathers what the running host is and needs in three stages, each run by its own public method
 * and reported to its own set of listeners. getTargetBase builds the Host once from uname, and
 * every stage works on that same Host. runBaseDataDetectors fills in its packages and installed
 * patches. downloadDetectors fills runDetectors and the session's interaction sets, and
 * runRealizationDetectors then runs what downloadDetectors kept, so without a download first it
 * finds nothing to run. Each stage resets its Percentage and dispatches progress per item, then
 * ends with a done event or goes through fail, which reports the failure and throws.
 */
package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.BaseDataDetectorEvent;
import com.sun.patchpro.model.BaseDataDetectorListener;
import com.sun.patchpro.model.DownloadDetectorsEvent;
import com.sun.patchpro.model.DownloadDetectorsListener;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.model.RealizationDetectorEvent;
import com.sun.patchpro.model.RealizationDetectorListener;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.util.InteractionSet;
import com.sun.patchpro.util.Percentage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Analyses the running host: its facts from uname, its packages and installed patches from the
 * pkginfo files under patchpro.install.root, and the realization detectors of the patch server's
 * detectors.txt ("base-id|run|shell command", realized when the command exits 0, or
 * "base-id|ask|question" for the user to answer). Every stage sends progress events, then done,
 * or on failure a failed event and a DetectorFailedException.
 */
public class HostAnalyzer {
  /**
   * Stage codes; dispatch uses them only to choose the listener set and the event type.
   */
  private static final int BASE_DATA = 0;
  private static final int DOWNLOAD = 1;
  private static final int REALIZATION = 2;
  /**
   * Event kinds; dispatch maps PROGRESS and DONE to their callbacks and anything else to the
   * failed callback.
   */
  private static final int PROGRESS = 0;
  private static final int DONE = 1;
  private static final int FAILED = 2;

  private Host host = null;
  private Vector runDetectors = new Vector();    // String[] {base-id, "run", command}
  /**
   * Set by cancel and read between realization detectors; runRealizationDetectors clears it on
   * entry, so a cancel made before that call is lost.
   */
  private boolean cancelled = false;
  /**
   * Each stage replaces its Percentage on entry, so a reference got from a getter before a run
   * will not move during that run.
   */
  private Percentage baseDataProgress = new Percentage(0);
  private Percentage detectorDownloadProgress = new Percentage(0);
  private Percentage realizationProgress = new Percentage(0);
  private Vector baseDataListeners = new Vector();
  private Vector downloadDetectorsListeners = new Vector();
  private Vector realizationListeners = new Vector();
  private PatchProLog log = PatchProLog.getInstance();

  /**
   * Returns the running host, its facts read from uname on the first call.
   */
  public synchronized Host getTargetBase() throws DetectorFailedException {
    // host is assigned only after all four uname calls succeed, so a failure leaves it null and
    // the next call tries again.
    if (host == null) {
      Host newHost = new Host();
      newHost.setOperatingSystem(uname("-s"));
      newHost.setOSRelease(uname("-r"));
      newHost.setPlatform(uname("-i"));
      newHost.setArchitecture(uname("-p"));
      host = newHost;
    }
    return host;
  }

  private String uname(String option) throws DetectorFailedException {
    try {
      // Error output is merged in, so the failure message carries whatever uname printed.
      Process process = new ProcessBuilder("uname", option).redirectErrorStream(true).start();
      // The output is read to its end before waitFor, so the process cannot block on a full pipe;
      // trim drops the trailing newline.
      String output = new String(process.getInputStream().readAllBytes()).trim();
      if (process.waitFor() == 0)
        return output;
      throw new DetectorFailedException("uname " + option + " failed: " + output);
    } catch (IOException | InterruptedException e) {
      throw new DetectorFailedException("uname " + option + " failed: " + e.getMessage());
    }
  }

  /**
   * Replaces the host's packages and installed patches with those of the pkginfo files.
   */
  public void runBaseDataDetectors() throws DetectorFailedException {
    Host target = getTargetBase();
    baseDataProgress = new Percentage(0);
    // With patchpro.install.root unset, the database is read at /var/sadm/pkg.
    File pkgDirectory = new File(PatchProProperties.getInstance()
        .getProperty("patchpro.install.root", "/"), "var/sadm/pkg");
    File[] pkgs = pkgDirectory.listFiles();
    // listFiles gives null when the directory is missing or unreadable; fail throws, so the sort
    // below never sees null.
    if (pkgs == null)
      fail(BASE_DATA, "No package database at " + pkgDirectory);
    dispatch(BASE_DATA, PROGRESS, "Reading the package database at " + pkgDirectory);
    // Sorting by path keeps the packages in name order whatever order the file system returns.
    Arrays.sort(pkgs);
    Vector packages = new Vector();
    Vector patches = new Vector();
    for (int i = 0; i < pkgs.length; i++) {
      File pkginfo = new File(pkgs[i], "pkginfo");
      // Entries without a pkginfo file add nothing but still count toward progress.
      if (!pkginfo.isFile())
        continue;
      Properties info = new Properties();
      try (FileInputStream in = new FileInputStream(pkginfo)) {
        info.load(in);
      } catch (IOException e) {
        fail(BASE_DATA, "Unable to read " + pkginfo + ": " + e.getMessage());
      }
      // PKG falls back to the directory name when the pkginfo file lacks it.
      packages.add(info.getProperty("PKG", pkgs[i].getName()));
      StringTokenizer st = new StringTokenizer(info.getProperty("PATCHLIST", ""));
      while (st.hasMoreTokens()) {
        String token = st.nextToken();
        try {
          PatchID patchID = new PatchID(token);
          // A patch listed by several packages is kept once, compared by equals.
          if (!patches.contains(patchID))
            patches.add(patchID);
        } catch (MalformedPatchException e) {
          log.println(this, 4, "Skipped malformed patch ID " + token + " in " + pkginfo);
        }
      }
      // Integer division: with three entries progress goes 33, 66, 100.
      baseDataProgress.setPercentage((i + 1) * 100 / pkgs.length);
      dispatch(BASE_DATA, PROGRESS, "Read package " + pkgs[i].getName());
    }
    // The host's lists are replaced only here, so a failure above leaves the previous ones on the
    // host.
    target.setPackages(packages);
    target.setInstalledPatches(patches);
    baseDataProgress.setPercentage(100);
    dispatch(BASE_DATA, DONE, "Package database read.");
  }

  /**
   * Downloads the detectors. The realization detectors are kept to run; the interactive ones go
   * to the host's session data as InteractionSets.
   */
  public void downloadDetectors() throws DetectorFailedException {
    Host target = getTargetBase();
    detectorDownloadProgress = new Percentage(0);
    dispatch(DOWNLOAD, PROGRESS, "Downloading detectors.");
    Vector lines = null;
    try {
      lines = PatchProProperties.getInstance().readSource("detectors.txt");
    } catch (IOException e) {
      fail(DOWNLOAD, "Unable to download detectors: " + e);
    }
    Vector detectors = new Vector();
    Vector interactionSets = new Vector();
    for (int i = 0; i < lines.size(); i++) {
      // The limit of 3 keeps any further bars in the command, so "b|run|ps -e | grep x" gives the
      // command "ps -e | grep x".
      String[] fields = ((String)lines.get(i)).split("\\|", 3);
      // Only run and ask lines are accepted; a blank line splits to one field and, like any other
      // shape, fails the whole download.
      if (fields.length == 3 && fields[1].equals("run"))
        detectors.add(fields);
      else if (fields.length == 3 && fields[1].equals("ask"))
        interactionSets.add(new InteractionSet(fields[0], fields[2]));
      else
        fail(DOWNLOAD, "Malformed detector: " + lines.get(i));
      detectorDownloadProgress.setPercentage((i + 1) * 100 / lines.size());
      dispatch(DOWNLOAD, PROGRESS, "Downloaded detector " + fields[0]);
    }
    // Both results are replaced only once every line has parsed; an empty source leaves no
    // detectors and no interaction sets.
    runDetectors = detectors;
    target.getSessionData().setInteractionSets(interactionSets);
    detectorDownloadProgress.setPercentage(100);
    dispatch(DOWNLOAD, DONE, "Detectors downloaded.");
    dispatch(REALIZATION, DONE, "Detectors downloaded.");
  }

  /**
   * Runs each realization detector and records on the host whether it is realized.
   */
  public void runRealizationDetectors() throws DetectorFailedException {
    Host target = getTargetBase();
    cancelled = false;
    realizationProgress = new Percentage(0);
    dispatch(REALIZATION, PROGRESS, "Running " + runDetectors.size() + " realization detectors.");
    // Detectors run one at a time; a cancel takes effect before the next one starts, not during
    // the running command.
    for (int i = 0; i < runDetectors.size(); i++) {
      if (cancelled)
        fail(REALIZATION, "Realization detectors cancelled.");
      String[] detector = (String[])runDetectors.get(i);
      boolean realized;
      try {
        // The command runs under sh -c with all its output discarded; only its exit status counts,
        // 0 meaning realized.
        Process process = new ProcessBuilder("sh", "-c", detector[2])
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        realized = process.waitFor() == 0;
      } catch (IOException | InterruptedException e) {
        fail(REALIZATION, "Detector " + detector[0] + " failed: " + e.getMessage());
        // fail always throws; this return only lets the compiler see realized as definitely
        // assigned below.
        return;
      }
      // Each result is stored as it comes, so after a failure or cancel the detectors already run
      // keep their realizations.
      target.setRealization(detector[0], realized);
      realizationProgress.setPercentage((i + 1) * 100 / runDetectors.size());
      dispatch(REALIZATION, PROGRESS, "Detector " + detector[0] +
          (realized ? " realized." : " not realized."));
    }
    realizationProgress.setPercentage(100);
    dispatch(REALIZATION, DONE, "Realization detectors done.");
  }

  public void cancel() {
    cancelled = true;
  }

  /**
   * Logs at level 3, which ApplicationLog maps to SEVERE, tells the stage's failed listeners, then
   * throws; callers rely on it never returning.
   */
  private void fail(int stage, String message) throws DetectorFailedException {
    log.println(this, 3, message);
    dispatch(stage, FAILED, message);
    throw new DetectorFailedException(message);
  }

  public Percentage getBaseDataProgress() {
    return baseDataProgress;
  }

  public Percentage getDetectorDownloadProgress() {
    return detectorDownloadProgress;
  }

  public Percentage getRealizationProgress() {
    return realizationProgress;
  }

  public void addListener(BaseDataDetectorListener listener) {
    baseDataListeners.addElement(listener);
  }

  public void addListener(DownloadDetectorsListener listener) {
    downloadDetectorsListeners.addElement(listener);
  }

  public void addListener(RealizationDetectorListener listener) {
    realizationListeners.addElement(listener);
  }

  public void removeListener(BaseDataDetectorListener listener) {
    baseDataListeners.removeElement(listener);
  }

  public void removeListener(DownloadDetectorsListener listener) {
    downloadDetectorsListeners.removeElement(listener);
  }

  public void removeListener(RealizationDetectorListener listener) {
    realizationListeners.removeElement(listener);
  }

  private void dispatch(int stage, int kind, String message) {
    // The stage picks the listener set; each listener gets its own event object.
    Vector listeners = stage == BASE_DATA ? baseDataListeners
        : stage == DOWNLOAD ? downloadDetectorsListeners : realizationListeners;
    Enumeration enumeration = listeners.elements();
    while (enumeration.hasMoreElements()) {
      Object listener = enumeration.nextElement();
      if (stage == BASE_DATA) {
        BaseDataDetectorListener l = (BaseDataDetectorListener)listener;
        BaseDataDetectorEvent event = new BaseDataDetectorEvent(this, message);
        if (kind == PROGRESS) l.baseDataDetectorProgress(event);
        else if (kind == DONE) l.baseDataDetectorDone(event);
        else l.baseDataDetectorFailed(event);
      } else if (stage == DOWNLOAD) {
        DownloadDetectorsListener l = (DownloadDetectorsListener)listener;
        DownloadDetectorsEvent event = new DownloadDetectorsEvent(this, message);
        if (kind == PROGRESS) l.downloadDetectorsProgress(event);
        else if (kind == DONE) l.downloadDetectorsDone(event);
        else l.downloadDetectorsFailed(event);
      } else {
        RealizationDetectorListener l = (RealizationDetectorListener)listener;
        RealizationDetectorEvent event = new RealizationDetectorEvent(this, message);
        if (kind == PROGRESS) l.realizationDetectorProgress(event);
        else if (kind == DONE) l.realizationDetectorDone(event);
        else l.realizationDetectorFailed(event);
      }
    }
  }
}
