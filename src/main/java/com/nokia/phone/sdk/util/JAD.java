package com.nokia.phone.sdk.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * A MIDlet suite's descriptor: lines of "Name: value". It also finds the suite's JAR from
 * MIDlet-Jar-URL and reads that JAR's manifest.
 */
public class JAD {
  private String jadFileName;
  private Hashtable attributes = new Hashtable();

  /** Reads the descriptor; one that cannot be read has no attributes. */
  public JAD(String jadFileName) {
    this.jadFileName = jadFileName;
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(
          new FileInputStream(jadFileName), "UTF-8"));
      String line;
      while ((line = reader.readLine()) != null) {
        int colon = line.indexOf(':');
        if (colon > 0) {
          attributes.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
      }
      reader.close();
    } catch (IOException e) {
      // no attributes
    }
  }

  /** The descriptor's value of the attribute, or null. */
  public String getAttribute(String name) {
    return (String) attributes.get(name);
  }

  /**
   * The JAR that MIDlet-Jar-URL names: a relative file URL is taken against the JAD's folder, an
   * absolute one as that path. Null without MIDlet-Jar-URL: the classes come from the classpath.
   */
  public String getJarFileName() {
    String url = getAttribute("MIDlet-Jar-URL");
    if (url == null) {
      return null;
    }
    // "file:///a.jar" leaves "///a.jar", which File reads as "/a.jar"
    if (url.regionMatches(true, 0, "file:", 0, 5)) {
      url = url.substring(5);
    }
    File jar = new File(url);
    if (!jar.isAbsolute()) {
      jar = new File(new File(jadFileName).getAbsoluteFile().getParentFile(), url);
    }
    return jar.getPath();
  }

  /** The value of the attribute in the JAR's manifest, or null. */
  public String getJarAttribute(String name) {
    try {
      JarFile jar = new JarFile(getJarFileName());
      try {
        Manifest manifest = jar.getManifest();
        return manifest == null ? null : manifest.getMainAttributes().getValue(name);
      } finally {
        jar.close();
      }
    } catch (Exception e) {
      return null;
    }
  }
}
