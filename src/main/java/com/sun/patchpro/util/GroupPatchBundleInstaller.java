/*
 * Installs one host's required patches in order. Each downloaded archive is unzipped into a
 * temporary directory and the configured patchadd is run on it against the install root, with a
 * backout directory when the session sets one. Before the loop, new not-installed and exception
 * lists are put into the session data, and they fill as the run goes. Each patch ends up either in
 * the host's installed patches or in those lists, and is then followed by a progress event. A
 * failure is also logged and fires a failure event, and the run continues. percentComplete exposes
 * the share of patches handled.
 */
package com.sun.patchpro.util;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.InstallPatchEvent;
import com.sun.patchpro.model.InstallPatchListener;
import com.sun.patchpro.model.Messagable;
import com.sun.patchpro.model.NonFatalException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchListImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs the patches a host needs, in order, with the host's patch installer
 * (patchpro.patchadd) under patchpro.install.root. Each patch is unzipped from
 * "&lt;id&gt;.zip" in the session's latest download destination, else
 * patchpro.download.directory, and handed to "patchadd -R root [-B backout] dir".
 */
public class GroupPatchBundleInstaller {
  private static final int PROGRESS = 0;
  private static final int DONE = 1;
  private static final int FAILED = 2;

  private Messagable messagable;
  private Percentage progress = new Percentage(0);
  private Vector listeners = new Vector();
  private PatchProLog log = PatchProLog.getInstance();

  public GroupPatchBundleInstaller(Messagable messagable) {
    this.messagable = messagable;
  }

  /**
   * Installs the host's required patches. A patch that fails goes to the patches not installed
   * and, as a NonFatalException, to the session's exceptions; an installed one to the host's
   * installed patches.
   */
  public void install(Host host) throws IOException {
    PatchProProperties properties = PatchProProperties.getInstance();
    SessionData sessionData = host.getSessionData();
    File directory = sessionData.getLatestDownloadDestination();
    if (directory == null)
      directory = new File(properties.getProperty("patchpro.download.directory"));
    PatchListImpl notInstalled = new PatchListImpl();
    Vector exceptions = new Vector();
    // The lists are set into the session before any patch is tried, so they stay reachable even if
    // an exception ends the run partway.
    sessionData.setPatchesNotInstalled(notInstalled);
    sessionData.setPatchProExceptions(exceptions);
    int total = sessionData.getPatchesRequired().size();
    // With no required patches, progress starts at 100 and the loop never divides by zero.
    progress = new Percentage(total == 0 ? 100 : 0);
    int count = 0;
    Enumeration patches = sessionData.getPatchesRequired().elements();
    while (patches.hasMoreElements()) {
      Patch patch = (Patch)patches.nextElement();
      // The helper returns null on success or a reason string. Only a failure to create the
      // temporary directory throws, and that ends the whole run.
      String error = install(patch.getPatchID().getPatchID(), directory,
          sessionData.getBackoutDirectory());
      String message = "Installed patch " + patch;
      if (error == null) {
        host.addInstalledPatch(patch.getPatchID());
      } else {
        message = "Patch " + patch + " not installed: " + error;
        notInstalled.add(patch);
        // Each failure is recorded twice: the patch in notInstalled and the message as an
        // exception in the session.
        exceptions.add(new NonFatalException(message));
        log.println(this, 3, message);
        dispatch(FAILED, message);
      }
      // With 4 patches the percentage reads 25, 50, 75, then 100, counting failed patches as
      // handled.
      progress.setPercentage(++count * 100 / total);
      dispatch(PROGRESS, message);
    }
    dispatch(DONE, "Patch installation done.");
  }

  // Returns null when the patch is installed, else why not.
  private String install(String patchID, File directory, File backout) throws IOException {
    File zip = new File(directory, patchID + ".zip");
    // A missing archive becomes a reason without starting any process or creating a temporary
    // directory.
    if (!zip.isFile())
      return zip + " is missing";
    PatchProProperties properties = PatchProProperties.getInstance();
    String patchadd = properties.getProperty("patchpro.patchadd", "/usr/sbin/patchadd");
    String root = properties.getProperty("patchpro.install.root", "/");
    // This is created outside the try, so an IOException here escapes to the caller instead of
    // becoming a reason.
    File work = Files.createTempDirectory("patchpro").toFile();
    try {
      unzip(zip, work);
      // The archive must hold a top-level directory named after the patch ID, for example
      // 123456-07. That directory is what patchadd receives.
      String patchDirectory = new File(work, patchID).getPath();
      // -B and its path are added only when the session has a backout directory.
      String[] command = backout == null
          ? new String[] {patchadd, "-R", root, patchDirectory}
          : new String[] {patchadd, "-R", root, "-B", backout.getPath(), patchDirectory};
      // Standard error is merged into standard output, so a single stream carries all of
      // patchadd's messages.
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      // The output is read to the end before waitFor, so the child cannot stall on a full pipe. It
      // is decoded with the platform charset.
      String output = new String(process.getInputStream().readAllBytes()).trim();
      int exitCode = process.waitFor();
      // Any nonzero exit code makes the patch fail, with patchadd's trimmed output attached to the
      // reason.
      return exitCode == 0 ? null : "patchadd exited with " + exitCode + ": " + output;
    } catch (IOException | InterruptedException e) {
      // An I/O failure or interrupt, whether during unzipping or while running patchadd, is
      // reported as critical. It is still returned as this patch's reason, so the loop moves on to
      // the next patch.
      messagable.criticalFailure("Unable to run " + patchadd + ": " + e.getMessage());
      return e.toString();
    } finally {
      // The temporary directory is removed on every path, including when patchadd fails.
      delete(work);
    }
  }

  /**
   * Children are deleted before their directory, because File.delete cannot remove a non-empty
   * directory. listFiles returns null for a plain file, which ends the recursion.
   */
  private void delete(File file) {
    File[] files = file.listFiles();
    for (int i = 0; files != null && i < files.length; i++)
      delete(files[i]);
    file.delete();
  }

  /**
   * Each entry is written under the directory by its own name. Files.copy without a replace option
   * would fail on an existing file, which the fresh temporary directory avoids.
   */
  private void unzip(File zip, File directory) throws IOException {
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
      ZipEntry entry;
      while ((entry = in.getNextEntry()) != null) {
        File file = new File(directory, entry.getName());
        if (entry.isDirectory()) {
          file.mkdirs();
        } else {
          // Parent directories are created here because an archive may list a file before, or
          // without, an entry for its directory.
          file.getParentFile().mkdirs();
          Files.copy(in, file.toPath());
        }
      }
    }
  }

  public Percentage percentComplete() {
    return progress;
  }

  public void addListener(InstallPatchListener listener) {
    listeners.addElement(listener);
  }

  public void removeListener(InstallPatchListener listener) {
    listeners.removeElement(listener);
  }

  /**
   * Any kind other than PROGRESS or DONE goes to installPatchFailed. Listeners run in the order
   * they were added.
   */
  private void dispatch(int kind, String message) {
    InstallPatchEvent event = new InstallPatchEvent(this, message);
    Enumeration enumeration = listeners.elements();
    while (enumeration.hasMoreElements()) {
      InstallPatchListener listener = (InstallPatchListener)enumeration.nextElement();
      if (kind == PROGRESS)
        listener.installPatchProgress(event);
      else if (kind == DONE)
        listener.installPatchDone(event);
      else
        listener.installPatchFailed(event);
    }
  }
}
