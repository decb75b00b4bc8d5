package com.sun.patchpro.server;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers a proxy's request for authentication with the configured proxy user and password.
 */
public class ServerProxyAuthenticator extends Authenticator {
  private String user;
  private String passwd;

  public ServerProxyAuthenticator(String user, String passwd) {
    this.user = user;
    this.passwd = passwd;
  }

  protected PasswordAuthentication getPasswordAuthentication() {
    if (getRequestorType() != RequestorType.PROXY)
      return null;
    return new PasswordAuthentication(user, passwd.toCharArray());
  }
}
