/*
 * Tests the status mail sent after installing patches, against a GreenMail SMTP server on a free
 * local port. Before each test, setup points the mail properties at that server, hooks a handler
 * onto the com.sun.patchpro logger and sets the imaged host. After each test, teardown undoes all
 * three. Mail goes out only when the model is non-interactive and patchpro.mail.to names a
 * recipient; failures to send are logged instead.
 */
package com.sun.patchpro.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import javax.mail.internet.MimeMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StatusMailTest extends ModelFixture {
  private GreenMail smtp;
  /**
   * Collects the message text of every record logged under com.sun.patchpro, for assertions on
   * logged text.
   */
  private Vector logged = new Vector();
  private Handler handler = new Handler() {
    public void publish(LogRecord record) {
      logged.add(record.getMessage());
    }

    public void flush() {}

    public void close() {}
  };

  @Before
  public void startMailServer() throws Exception {
    int port;
    // Binding port 0 lets the system pick a free port; the socket is closed so GreenMail can bind
    // that number.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
    smtp.start();
    properties.setProperty("mail.smtp.host", "127.0.0.1");
    properties.setProperty("mail.smtp.port", String.valueOf(port));
    properties.setProperty("mail.from", "patchpro@example.com");
    properties.setProperty("patchpro.mail.to", "admin@example.com");
    Logger.getLogger("com.sun.patchpro").addHandler(handler);
    model.setHost(imagedHost());
  }

  @After
  public void stopMailServer() {
    // Loggers are shared across the JVM, so the handler is removed and interactive mode restored
    // to keep this test's settings out of others.
    model.setInteractive(true);
    Logger.getLogger("com.sun.patchpro").removeHandler(handler);
    smtp.stop();
  }

  private void install() throws Exception {
    // One patch installs and the other fails with patchadd exit code 1, so the mail has both an
    // installed and a not-installed section.
    model.installPatches(patches("118000-01 116000-01"), new File(tmp.getRoot(), "image"));
    await();
  }

  @Test
  public void nonInteractiveInstallMailsItsStatus() throws Exception {
    model.setInteractive(false);
    install();
    MimeMessage[] mails = smtp.getReceivedMessages();
    assertEquals(1, mails.length);
    assertEquals("admin@example.com", mails[0].getAllRecipients()[0].toString());
    String body = GreenMailUtil.getBody(mails[0]);
    assertTrue(body, body.contains("Patches installed: 118000-01"));
    assertTrue(body, body.contains("Patches not installed: 116000-01"));
    assertTrue(body, body.contains("Patch 116000-01 not installed: patchadd exited with 1"));
    model.setInteractive(true);
    // An interactive install sends nothing, so the count stays at the one mail from the first
    // install.
    install();
    assertEquals(1, smtp.getReceivedMessages().length);
  }

  @Test
  public void withoutRecipientsNothingIsSent() throws Exception {
    properties.remove("patchpro.mail.to");
    model.setInteractive(false);
    install();
    assertEquals(0, smtp.getReceivedMessages().length);
    assertTrue(logged.toString(), logged.contains(
        "No recipients in patchpro.mail.to: no install status mail sent."));
  }

  @Test
  public void mailServerThatDoesNotAnswerIsLogged() throws Exception {
    // With the server stopped, sending fails and the error is only logged.
    smtp.stop();
    model.setInteractive(false);
    install();
    assertTrue(logged.toString(), logged.toString().contains("Unable to send the install status mail"));
  }
}
