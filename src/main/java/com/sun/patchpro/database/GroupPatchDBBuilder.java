/*
 * Reads patchdb.txt into one PatchDB and hands that same object to the target host and each of its
 * associates. Progress is kept in a Percentage replaced per build, but listeners hear only of the
 * start, the finish and, on error, the failure.
 */
package com.sun.patchpro.database;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.DownloadPatchDBEvent;
import com.sun.patchpro.model.DownloadPatchDBListener;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.util.Percentage;

import java.util.Collections;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Builds the patch database of a host and its associates from the patch server's patchdb.txt:
 * one patch a line, "id|synopsis|packages|requires", lists separated by spaces.
 */
public class GroupPatchDBBuilder implements PatchDBBuilder {
  private static final int PROGRESS = 0;
  private static final int DONE = 1;
  private static final int FAILED = 2;

  private ReadOnlyHost host;
  private Percentage progress = new Percentage(0);
  private Vector listeners = new Vector();
  private PatchProLog log = PatchProLog.getInstance();

  public GroupPatchDBBuilder(ReadOnlyHost host) {
    this.host = host;
  }

  public Percentage percentComplete() {
    return progress;
  }

  public void addListener(DownloadPatchDBListener listener) {
    listeners.addElement(listener);
  }

  public void removeListener(DownloadPatchDBListener listener) {
    listeners.removeElement(listener);
  }

  /**
   * Reads the patch database and gives it to the host (this builder's when null) and to every
   * associate of it.
   */
  public void buildDB(ReadOnlyHost targetHost) throws DBBuilderFailedException {
    // A null target means the host given to the constructor.
    if (targetHost == null)
      targetHost = host;
    progress = new Percentage(0);
    dispatch(PROGRESS, "Downloading the patch database.");
    PatchDB patchDB = new PatchDB();
    try {
      Vector lines = PatchProProperties.getInstance().readSource("patchdb.txt");
      for (int i = 0; i < lines.size(); i++) {
        // A limit of -1 keeps trailing empty fields, so "id|synopsis||" still has four; a bar
        // inside the synopsis makes five and fails the line.
        String[] fields = ((String)lines.get(i)).split("\\|", -1);
        if (fields.length != 4)
          throw new DBBuilderFailedException("Malformed patch database line: " + lines.get(i));
        Vector requires = new Vector();
        StringTokenizer st = new StringTokenizer(fields[3]);
        while (st.hasMoreTokens())
          requires.add(new PatchID(st.nextToken()));
        // Ids and synopsis are trimmed; the package and requires lists are split on white space,
        // so an empty field gives an empty list.
        patchDB.addPatch(new PatchImpl(new PatchID(fields[0].trim()), fields[1].trim(),
            new Vector(Collections.list(new StringTokenizer(fields[2]))), requires));
        // Per-line progress is not dispatched; only a poll of percentComplete sees it.
        progress.setPercentage((i + 1) * 100 / lines.size());
      }
    } catch (Exception e) {
      // Any failure, the builder's own malformed-line exception included, is caught here and
      // rethrown with the prefixed message after the failed event.
      log.println(this, 3, "Unable to build the patch database: " + e.getMessage());
      dispatch(FAILED, "Unable to build the patch database: " + e.getMessage());
      throw new DBBuilderFailedException("Unable to build the patch database: " + e.getMessage());
    }
    // Reached only when every line parsed, so no host is given a partial database.
    targetHost.getSessionData().setPatchDB(patchDB);
    Enumeration associates = targetHost.getAssociates();
    while (associates.hasMoreElements())
      ((ReadOnlyHost)associates.nextElement()).getSessionData().setPatchDB(patchDB);
    progress.setPercentage(100);
    dispatch(PROGRESS, "Patch database downloaded.");
    dispatch(DONE, "Patch database built.");
  }

  private void dispatch(int kind, String message) {
    // One event object goes to every listener.
    DownloadPatchDBEvent event = new DownloadPatchDBEvent(this, message);
    Enumeration enumeration = listeners.elements();
    while (enumeration.hasMoreElements()) {
      DownloadPatchDBListener listener = (DownloadPatchDBListener)enumeration.nextElement();
      if (kind == PROGRESS)
        listener.downloadPatchDBProgress(event);
      else if (kind == DONE)
        listener.downloadPatchDBDone(event);
      else
        listener.downloadPatchDBFailed(event);
    }
  }
}
