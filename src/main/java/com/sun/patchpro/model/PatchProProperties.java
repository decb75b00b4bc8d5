package com.sun.patchpro.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * The settings of PatchPro, one instance for the whole program. The patch server's files are
 * read under the URL in patchpro.patch.source.
 */
public class PatchProProperties extends Properties {
  private static PatchProProperties instance = null;

  public static synchronized PatchProProperties getInstance() {
    if (instance == null)
      instance = new PatchProProperties();
    return instance;
  }

  public Locale getLocale() {
    return Locale.getDefault();
  }

  /**
   * Opens a file of the patch server; a server that does not answer fails within seconds.
   */
  public InputStream openSource(String name) throws IOException {
    URLConnection connection =
        new URL(getProperty("patchpro.patch.source") + "/" + name).openConnection();
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(30000);
    return connection.getInputStream();
  }

  /**
   * Returns the lines of a text file of the patch server, without blank and comment lines.
   */
  public Vector readSource(String name) throws IOException {
    Vector lines = new Vector();
    BufferedReader in = new BufferedReader(new InputStreamReader(openSource(name), "UTF-8"));
    try {
      String line;
      while ((line = in.readLine()) != null) {
        line = line.trim();
        if (line.length() > 0 && !line.startsWith("#"))
          lines.add(line);
      }
    } finally {
      in.close();
    }
    return lines;
  }
}
