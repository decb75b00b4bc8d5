/*
 * Callbacks that a downloadPatchDB stage listener implements for progress, completion and failure,
 * each given a DownloadPatchDBEvent with the stage's message.
 */
package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Receives the events of the downloadPatchDB stage.
 */
public interface DownloadPatchDBListener extends EventListener {
  public void downloadPatchDBProgress(DownloadPatchDBEvent event);
  public void downloadPatchDBDone(DownloadPatchDBEvent event);
  public void downloadPatchDBFailed(DownloadPatchDBEvent event);
}
