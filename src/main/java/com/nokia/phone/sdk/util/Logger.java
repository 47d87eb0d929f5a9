package com.nokia.phone.sdk.util;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends lines to the log file that the system property emulator.log names; there is no log when
 * it is unset.
 */
public class Logger {
  public static synchronized void println(String line) {
    String logFile = System.getProperty("emulator.log");
    if (logFile == null) {
      return;
    }
    try {
      FileWriter writer = new FileWriter(logFile, true);
      writer.write(line + System.getProperty("line.separator"));
      writer.close();
    } catch (IOException e) {
      // logging never stops the emulator
    }
  }
}
