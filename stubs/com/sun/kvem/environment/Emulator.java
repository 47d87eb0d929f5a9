/*
 * Stand-in for the toolkit host's emulator interface, an outside program's type that no package
 * registry serves: only the two calls the host makes.
 */
package com.sun.kvem.environment;

import java.util.Properties;

public interface Emulator {
  /** Reads the emulator's properties from its home folder; null when they cannot be read. */
  Properties getProperties(String emulatorHome);

  /** Runs the emulator with those properties and the host's arguments; returns its exit code. */
  int run(Properties properties, String[] args);
}
