/*
 * Holds one session's state for one host, mostly through plain getters and setters. The
 * properties, patch database builder and interpreter stay null until their create methods are
 * called, and the patch database until a builder's buildDB stores one; the three patch lists start
 * empty.
 */
package com.sun.patchpro.host;

import com.sun.patchpro.database.GroupPatchDBBuilder;
import com.sun.patchpro.database.PatchDB;
import com.sun.patchpro.database.PatchDBBuilder;
import com.sun.patchpro.interpreter.HostSpecificInterpreter;
import com.sun.patchpro.model.SessionProperties;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;

import java.io.File;
import java.util.Collection;
import java.util.Vector;

/**
 * What one session knows of one host: its properties, patch database and interpreter, the
 * patches it needs, those not downloaded and not installed, where its patches are downloaded,
 * its backout directory, the exceptions of its install and its interactive detectors.
 */
public class SessionData {
  private ReadOnlyHost host;
  private SessionProperties properties;
  private PatchDBBuilder patchDBBuilder;
  private HostSpecificInterpreter interpreter;
  /**
   * Set by GroupPatchDBBuilder.buildDB, which stores the same object on the host's associates too.
   */
  private PatchDB patchDB = null;
  private PatchList patchesRequired = new PatchListImpl();
  private PatchList patchesNotDownloaded = new PatchListImpl();
  private PatchList patchesNotInstalled = new PatchListImpl();
  private File latestDownloadDestination = null;
  private File backoutDirectory = null;
  private Collection patchProExceptions = new Vector();
  /**
   * Replaced by HostAnalyzer.downloadDetectors; InteractiveAnalyzer takes this Vector when
   * constructed, so a later replacement does not reach an analyzer already built.
   */
  private Vector interactionSets = new Vector();

  public SessionData(ReadOnlyHost host) {
    this.host = host;
  }

  public void createProperties() {
    properties = new SessionProperties();
  }

  public void createPatchDBBuilder() {
    // Each call makes a new builder for the stored host, dropping the previous one.
    patchDBBuilder = new GroupPatchDBBuilder(host);
  }

  public void createInterpreter() {
    interpreter = new HostSpecificInterpreter(host);
  }

  /**
   * Null before createInterpreter has been called.
   */
  public HostSpecificInterpreter getInterpreter() {
    return interpreter;
  }

  public PatchDB getPatchDB() {
    return patchDB;
  }

  public void setPatchDB(PatchDB patchDB) {
    this.patchDB = patchDB;
  }

  public PatchList getPatchesRequired() {
    return patchesRequired;
  }

  public void setPatchesRequired(PatchList patchesRequired) {
    this.patchesRequired = patchesRequired;
  }

  public PatchList getPatchesNotDownloaded() {
    return patchesNotDownloaded;
  }

  public void setPatchesNotDownloaded(PatchList patchesNotDownloaded) {
    this.patchesNotDownloaded = patchesNotDownloaded;
  }

  public PatchList getPatchesNotInstalled() {
    return patchesNotInstalled;
  }

  public void setPatchesNotInstalled(PatchList patchesNotInstalled) {
    this.patchesNotInstalled = patchesNotInstalled;
  }

  public File getLatestDownloadDestination() {
    return latestDownloadDestination;
  }

  public void setLatestDownloadDestination(File latestDownloadDestination) {
    this.latestDownloadDestination = latestDownloadDestination;
  }

  public File getBackoutDirectory() {
    return backoutDirectory;
  }

  public void setBackoutDirectory(File backoutDirectory) {
    this.backoutDirectory = backoutDirectory;
  }

  public Collection getPatchProExceptions() {
    return patchProExceptions;
  }

  public void setPatchProExceptions(Collection patchProExceptions) {
    // Stores the given collection itself, not a copy.
    this.patchProExceptions = patchProExceptions;
  }

  /** The InteractionSets of the host's interactive detectors. */
  public Vector getInteractionSets() {
    return interactionSets;
  }

  public void setInteractionSets(Vector interactionSets) {
    this.interactionSets = interactionSets;
  }
}
