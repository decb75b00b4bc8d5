/*
 * Fetches the zip of each required patch from the patch server for the target host and each
 * associate, writing it into that host's download directory. Progress is counted over the patches
 * of all hosts together. Each patch ends with a progress event, and when its fetch fails a failure
 * event comes first. Failed fetches are logged and collected into a per-host list that is stored
 * in the session data, while the run goes on. The done event follows the last host. takeListeners
 * lets a new downloader take over the listeners of an earlier one.
 */
package com.sun.patchpro.server;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.DownloadPatchEvent;
import com.sun.patchpro.model.DownloadPatchListener;
import com.sun.patchpro.model.Messagable;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.util.Percentage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Downloads the patches that a host and its associates need, each "&lt;id&gt;.zip" of the patch
 * server, into the session's latest download destination, else patchpro.download.directory.
 * A patch that cannot be fetched goes to the session's patches not downloaded.
 */
public class GroupPatchDownloader {
  private static final int PROGRESS = 0;
  private static final int DONE = 1;
  private static final int FAILED = 2;

  private Messagable messagable;
  private ReadOnlyHost host;
  private Percentage status = new Percentage(0);
  private Vector listeners = new Vector();
  private PatchProLog log = PatchProLog.getInstance();

  public GroupPatchDownloader(Messagable messagable, ReadOnlyHost host) {
    this.messagable = messagable;
    this.host = host;
  }

  public void downloadPatches() {
    PatchProProperties properties = PatchProProperties.getInstance();
    Vector hosts = new Vector();
    hosts.add(host);
    Enumeration associates = host.getAssociates();
    while (associates.hasMoreElements())
      hosts.add(associates.nextElement());
    // The total covers every host, so the percentage rises once across the whole group instead of
    // restarting for each host.
    int total = 0;
    for (int i = 0; i < hosts.size(); i++)
      total += ((ReadOnlyHost)hosts.get(i)).getSessionData().getPatchesRequired().size();
    // With no patches anywhere, status starts at 100 and the loop body never runs, so total is
    // never used as a divisor when it is zero.
    status = new Percentage(total == 0 ? 100 : 0);
    int count = 0;
    for (int i = 0; i < hosts.size(); i++) {
      SessionData sessionData = ((ReadOnlyHost)hosts.get(i)).getSessionData();
      File directory = sessionData.getLatestDownloadDestination();
      // The configured directory is used only when the session sets no destination of its own.
      if (directory == null)
        directory = new File(properties.getProperty("patchpro.download.directory"));
      // A directory that cannot be made is reported as critical, but the host's patches are still
      // tried. Each copy then throws an IOException and the patch lands in the not-downloaded
      // list.
      if (!directory.isDirectory() && !directory.mkdirs())
        messagable.criticalFailure("Unable to create the download directory " + directory);
      // Each host gets a fresh list, so the session's record of undownloaded patches is replaced
      // rather than added to.
      PatchListImpl notDownloaded = new PatchListImpl();
      Enumeration patches = sessionData.getPatchesRequired().elements();
      while (patches.hasMoreElements()) {
        Patch patch = (Patch)patches.nextElement();
        // The file name is the full ID plus an extension, for example 123456-07.zip, used both on
        // the server and locally.
        String name = patch.getPatchID().getPatchID() + ".zip";
        String message = "Downloaded " + name + " to " + directory;
        // try-with-resources closes the server stream even when the copy fails. REPLACE_EXISTING
        // overwrites a zip left by an earlier run.
        try (InputStream in = properties.openSource(name)) {
          Files.copy(in, new File(directory, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
          notDownloaded.add(patch);
          message = "Unable to download " + name + ": " + e;
          log.println(this, 3, message);
          dispatch(FAILED, message);
        }
        // The count runs across hosts. With 2 patches on the target and 3 on an associate, the
        // percentage reads 20, 40, 60, 80, then 100.
        status.setPercentage(++count * 100 / total);
        dispatch(PROGRESS, message);
      }
      sessionData.setPatchesNotDownloaded(notDownloaded);
    }
    dispatch(DONE, "Patch download done.");
  }

  public Percentage getStatus() {
    return status;
  }

  public void addDownloadPatchListener(DownloadPatchListener listener) {
    listeners.addElement(listener);
  }

  public void removeDownloadPatchListener(DownloadPatchListener listener) {
    listeners.removeElement(listener);
  }

  /**
   * Takes on the listeners of the downloader that this one replaces.
   */
  public void takeListeners(GroupPatchDownloader previous) {
    // A null predecessor is ignored. The listeners are added after any already registered here,
    // keeping their old order.
    if (previous != null)
      listeners.addAll(previous.listeners);
  }

  /**
   * Any kind other than PROGRESS or DONE goes to downloadPatchFailed. Listeners run in the order
   * they were added, on the downloading thread.
   */
  private void dispatch(int kind, String message) {
    DownloadPatchEvent event = new DownloadPatchEvent(this, message);
    Enumeration enumeration = listeners.elements();
    while (enumeration.hasMoreElements()) {
      DownloadPatchListener listener = (DownloadPatchListener)enumeration.nextElement();
      if (kind == PROGRESS)
        listener.downloadPatchProgress(event);
      else if (kind == DONE)
        listener.downloadPatchDone(event);
      else
        listener.downloadPatchFailed(event);
    }
  }
}
