package com.sun.patchpro.mail;

import com.sun.patchpro.model.PatchProProperties;

import java.util.Date;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends text mail with JavaMail, which reads mail.smtp.host, mail.smtp.port and mail.from from
 * the PatchPro properties.
 */
public class MailerImpl {
  private Session session;

  public MailerImpl() {
    session = Session.getInstance(PatchProProperties.getInstance());
  }

  /**
   * @param recipients addresses separated by commas
   */
  public void sendMessage(String recipients, String subject, String text)
      throws MessagingException {
    MimeMessage message = new MimeMessage(session);
    message.setFrom();
    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
    message.setSubject(subject);
    message.setSentDate(new Date());
    message.setText(text);
    Transport.send(message);
  }
}
