/*
 * Callbacks that a downloadDetectors stage listener implements for progress, completion and
 * failure, each given a DownloadDetectorsEvent with the stage's message.
 */
package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Receives the events of the downloadDetectors stage.
 */
public interface DownloadDetectorsListener extends EventListener {
  public void downloadDetectorsProgress(DownloadDetectorsEvent event);
  public void downloadDetectorsDone(DownloadDetectorsEvent event);
  public void downloadDetectorsFailed(DownloadDetectorsEvent event);
}
