/*
 * Stand-in for the old JSSE provider class com.sun.net.ssl.internal.ssl.Provider, which JDK 17
 * no longer has. It is a provider named "SunJSSE" with no services: Security.addProvider finds
 * the JDK's own SunJSSE already installed under that name, so the JDK's JSSE stays in place and
 * does the work.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
  public Provider() {
    super("SunJSSE", "1.0", "Stand-in for the old JSSE provider; the JDK's SunJSSE does the work");
  }
}
