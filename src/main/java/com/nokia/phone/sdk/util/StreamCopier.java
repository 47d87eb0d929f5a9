package com.nokia.phone.sdk.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream to another until the first one ends.
 */
public class StreamCopier implements Runnable {
  private InputStream in;
  private OutputStream out;

  public StreamCopier(InputStream in, OutputStream out) {
    this.in = in;
    this.out = out;
  }

  public void run() {
    byte[] buffer = new byte[4096];
    int n;
    try {
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
        out.flush();
      }
    } catch (IOException e) {
      // the stream is closed: nothing more to copy
    }
  }
}
