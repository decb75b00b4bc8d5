package com.sun.patchpro.model;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.mail.MailerImpl;
import com.sun.patchpro.patch.Patch;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * The mail that tells the recipients in patchpro.mail.to how an install went on a host.
 */
public class StatusEMail {
  private ReadOnlyHost host;
  private PatchProLog log = PatchProLog.getInstance();

  public StatusEMail(ReadOnlyHost host) {
    this.host = host;
  }

  /**
   * Mails the patches installed, those not installed and the exceptions of the install. Without
   * recipients nothing is sent; a failure to send is logged.
   */
  public void sendInstallStatusEMail() {
    String recipients = PatchProProperties.getInstance().getProperty("patchpro.mail.to", "").trim();
    if (recipients.equals("")) {
      log.println(this, 5, "No recipients in patchpro.mail.to: no install status mail sent.");
      return;
    }
    SessionData sessionData = host.getSessionData();
    StringBuffer text = new StringBuffer("Patches installed:");
    Enumeration patches = sessionData.getPatchesRequired().elements();
    while (patches.hasMoreElements()) {
      Patch patch = (Patch)patches.nextElement();
      if (!sessionData.getPatchesNotInstalled().contains(patch.getPatchID()))
        text.append(" ").append(patch);
    }
    text.append("\nPatches not installed: ").append(sessionData.getPatchesNotInstalled());
    text.append("\nExceptions:\n");
    Iterator exceptions = sessionData.getPatchProExceptions().iterator();
    while (exceptions.hasNext())
      text.append(((Throwable)exceptions.next()).getMessage()).append("\n");
    try {
      new MailerImpl().sendMessage(recipients, "PatchPro install status", text.toString());
      log.println(this, 5, "Install status mail sent to " + recipients);
    } catch (Exception e) {
      log.println(this, 3, "Unable to send the install status mail: " + e);
    }
  }
}
