package com.sun.patchpro.util;

/**
 * An interactive detector: the question it asks of the user, and the answer once given.
 */
public class InteractionSet {
  private String detectorID;
  private String question;
  private Boolean answer = null;

  public InteractionSet(String detectorID, String question) {
    this.detectorID = detectorID;
    this.question = question;
  }

  public String getDetectorID() {
    return detectorID;
  }

  public String getQuestion() {
    return question;
  }

  public Boolean getAnswer() {
    return answer;
  }

  public void setAnswer(Boolean answer) {
    this.answer = answer;
  }
}
