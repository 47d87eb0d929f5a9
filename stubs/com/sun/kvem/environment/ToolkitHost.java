/*
 * Stand-in for the toolkit host program: it does the host's part of a launch and no more. It
 * loads the launcher by name, reads the properties of the home that the system property
 * emulator.home names, runs the launcher with its own arguments and exits with run's code.
 */
package com.sun.kvem.environment;

public class ToolkitHost {
  public static void main(String[] args) throws Exception {
    Emulator emulator =
        (Emulator) Class.forName("com.nokia.phone.sdk.Emulator").newInstance();
    System.exit(emulator.run(emulator.getProperties(System.getProperty("emulator.home")), args));
  }
}
