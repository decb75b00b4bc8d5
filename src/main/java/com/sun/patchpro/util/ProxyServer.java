package com.sun.patchpro.util;

/**
 * The proxy through which the patch server is reached. The model itself hands the proxy
 * settings to the JVM, so there is nothing here but the one instance.
 */
public class ProxyServer {
  private static ProxyServer instance = null;

  public static synchronized ProxyServer getInstance() {
    if (instance == null)
      instance = new ProxyServer();
    return instance;
  }
}
