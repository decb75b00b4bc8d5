/*
 * Tests what the PatchProModel constructor requires and what it sets in the JVM: a keystore
 * location is mandatory, and the proxy host, port and credentials become system properties and a
 * default Authenticator. It works on the shared properties without the fixture and clears the JVM
 * settings it changed, so later tests do not inherit them.
 */
package com.sun.patchpro.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.patchpro.util.NoSuchStateException;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import org.junit.Test;

public class ModelConstructionTest {
  private PatchProProperties properties = PatchProProperties.getInstance();

  @Test
  public void constructionNeedsTheKeystoreLocationAndSetsTrustStoreAndProxy() throws Exception {
    properties.clear();
    // null leaves the key absent and "" sets it empty; both are expected to be refused with the
    // same message.
    for (String location : new String[] {null, ""}) {
      if (location != null)
        properties.setProperty("patchpro.security.kslocation", location);
      try {
        new PatchProModel(properties);
        fail("a model without keystore location");
      } catch (PatchProException e) {
        assertEquals("Critical failure. Unable to determine keystore location.", e.getMessage());
      }
    }
    properties.setProperty("patchpro.security.kslocation", "/tmp/patchpro-truststore");
    properties.setProperty("patchpro.proxy.host", "proxy.example");
    properties.setProperty("patchpro.proxy.port", "3128");
    properties.setProperty("patchpro.proxy.user", "patcher");
    properties.setProperty("patchpro.proxy.passwd", "secret");
    new PatchProModel(properties);
    // The keystore location is expected to become the JVM's trust store.
    assertEquals("/tmp/patchpro-truststore", System.getProperty("javax.net.ssl.trustStore"));
    for (String scheme : new String[] {"http", "https"}) {
      assertEquals("proxy.example", System.getProperty(scheme + ".proxyHost"));
      assertEquals("3128", System.getProperty(scheme + ".proxyPort"));
    }
    // A PROXY request to the default Authenticator is expected to yield the configured user and
    // password, while a SERVER request gets null, so the credentials are given only to the proxy.
    PasswordAuthentication answer = Authenticator.requestPasswordAuthentication("proxy.example",
        null, 3128, "http", "proxy", "basic", null, Authenticator.RequestorType.PROXY);
    assertEquals("patcher", answer.getUserName());
    assertEquals("secret", new String(answer.getPassword()));
    assertNull(Authenticator.requestPasswordAuthentication("server.example", null, 80, "http",
        "server", "basic", null, Authenticator.RequestorType.SERVER));
    // These properties are JVM-wide; if left set, later tests' http sources would be routed
    // through the proxy.
    for (String key : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost",
        "https.proxyPort"})
      System.clearProperty(key);
    Authenticator.setDefault(null);
  }

  @Test
  public void stateOutsideTheMachineIsRefused() throws Exception {
    properties.clear();
    properties.setProperty("patchpro.security.kslocation", "/tmp/patchpro-truststore");
    PatchProStateMachine machine = new PatchProModel(properties).stateMachine;
    // -1 and 11 lie just outside the machine's states, while 10 is valid and a new model has not
    // run it.
    for (int state : new int[] {-1, 11}) {
      try {
        machine.getStateResult(state);
        fail("state " + state);
      } catch (NoSuchStateException e) {
        // expected
      }
    }
    assertEquals(PatchProStateMachine.NOT_RUN, machine.getStateResult(10));
  }
}
