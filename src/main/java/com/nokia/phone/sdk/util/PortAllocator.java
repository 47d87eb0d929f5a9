package com.nokia.phone.sdk.util;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Reserves TCP ports from 2810 up. A port is handed out once in a run at the most, so a port that
 * was reserved and then closed for another program to bind is not reserved again.
 */
public class PortAllocator {
  private static int nextPort = 2810;

  /** A server socket bound on the first free port not handed out before, or null when none is. */
  public static synchronized ServerSocket reservePort() {
    while (nextPort <= 65535) {
      try {
        return new ServerSocket(nextPort++);
      } catch (IOException e) {
        // taken: try the next one
      }
    }
    return null;
  }
}
