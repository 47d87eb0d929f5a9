/*
 * Tests the launcher end to end, driving it the two ways its users do. host runs it in this JVM
 * through the toolkit host's interface, catching all it prints. commandLine starts a separate java
 * process with emulator.home set. suite writes a JAD, and optionally a JAR, into a temporary
 * folder. Each runner leaves the exit code in the shared field code, which every test checks after
 * its run. Expected output comes from the stub homes stubs/6310i and stubs/cui.
 */
package com.nokia.phone.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the launcher, each started as its user starts it. */
public class EmulatorTest {
  /**
   * Made absolute because the expected command line contains this path literally.
   */
  static final String NOKIA_HOME = new File("stubs/6310i").getAbsolutePath();
  static final String CUI_HOME = new File("stubs/cui").getAbsolutePath();
  static final String API = "lib/midpapi.zip";
  /**
   * MIDlet-Version here (1.0) differs from GOOD_MANIFEST (1.1), yet the good suite is still
   * expected to pass every check. The relative MIDlet-Jar-URL resolves against the JAD's folder.
   */
  static final String GOOD_JAD = "MIDlet-Name: Hello\nMIDlet-Vendor: Me\nMIDlet-Version: 1.0\n"
      + "MIDlet-Data-Size: 100\nMIDlet-Jar-URL: hello.jar\n";
  static final String GOOD_MANIFEST = "MIDlet-Name: Hello\nMIDlet-Vendor: Me\nMIDlet-Version: 1.1\n"
      + "MicroEdition-Profile: MIDP-1.0\n";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Exit code of the latest host or commandLine run.
   */
  int code;

  /** Writes name.jad and, when manifest is given, hello.jar with it and padding random bytes. */
  static File suite(File dir, String name, String jad, String manifest, int padding)
      throws Exception {
    // With a null manifest no JAR is written, so any MIDlet-Jar-URL in the JAD points nowhere.
    if (manifest != null) {
      Manifest mf = new Manifest(
          new java.io.ByteArrayInputStream(("Manifest-Version: 1.0\n" + manifest).getBytes()));
      JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "hello.jar")), mf);
      byte[] bytes = new byte[padding];
      // Seed 1 gives the same bytes every run. Random bytes barely compress, so the JAR's size
      // grows with padding, which lets 40000 push it over the device limit.
      new Random(1).nextBytes(bytes);
      jar.putNextEntry(new ZipEntry("padding.bin"));
      jar.write(bytes);
      jar.close();
    }
    File jadFile = new File(dir, name + ".jad");
    // Written as UTF-8, the charset that JAD reads descriptors in.
    Files.write(jadFile.toPath(), jad.getBytes(StandardCharsets.UTF_8));
    return jadFile;
  }

  /** Runs the launcher as the toolkit host does, through its interface; returns what it printed. */
  String host(String home, String... args) throws Exception {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Both streams share one buffer, so warnings and errors interleave as printed; the finally
    // block restores them even if run throws.
    System.setOut(new PrintStream(printed, true));
    System.setErr(new PrintStream(printed, true));
    try {
      // This sets a JVM-wide property, so it stays visible to later tests in the same JVM.
      System.setProperty("emulator.home", home);
      // The class is loaded by name and cast to the interface, as the toolkit host stub loads it.
      com.sun.kvem.environment.Emulator emulator = (com.sun.kvem.environment.Emulator)
          Class.forName("com.nokia.phone.sdk.Emulator").newInstance();
      code = emulator.run(emulator.getProperties(home), args);
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return printed.toString();
  }

  /** Runs the launcher from the command line; returns what it printed. */
  String commandLine(String home, String... args) throws Exception {
    String[] cmd = new String[5 + args.length];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-Demulator.home=" + home;
    cmd[2] = "-cp";
    cmd[3] = new File("target/classes").getAbsolutePath();
    cmd[4] = "com.nokia.phone.sdk.Emulator";
    System.arraycopy(args, 0, cmd, 5, args.length);
    // Stderr is merged into stdout, and the output is read to its end before waitFor, so the child
    // never blocks on a full pipe.
    Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    InputStream in = process.getInputStream();
    for (int b; (b = in.read()) != -1; ) {
      printed.write(b);
    }
    code = process.waitFor();
    return printed.toString();
  }

  @Test
  public void versionPrintsTheClassVersionText() throws Exception {
    assertEquals("Profile Spec    : MIDP-1.0\nEmulator Version: Beta 0.1\nConfiguration   : CLDC-1.0",
                 host(NOKIA_HOME, "-version"));
    assertEquals(0, code);
  }

  @Test
  public void helpPrintsTheClassUsageText() throws Exception {
    String printed = host(CUI_HOME, "-help");
    assertTrue(printed.startsWith("\nUsage:\n") && printed.endsWith("  -tracenetworking\n"));
    assertEquals(0, code);
  }

  @Test
  public void commandLineLaunchRunsTheBinaryAndReturnsItsExitCode() throws Exception {
    File jad = suite(tmp.getRoot(), "hello", GOOD_JAD, GOOD_MANIFEST, 10);
    String jar = new File(tmp.getRoot(), "hello.jar").getPath();
    String printed = commandLine(NOKIA_HOME, "-Xdescriptor", jad.getPath());
    // parent_port matches any number because it is picked at run time. The JAR follows the API
    // path, joined with the path separator.
    String args = "-faceplate 6310i.faceplate -parent_port \\d+ -classpath "
        + API + File.pathSeparator + jar + " " + jad.getPath();
    assertTrue(printed, printed.matches("(?s).*\nEmulator command: " + NOKIA_HOME
        + "/../bin/emulator " + args + "\nemulator stand-in: " + args + "\nexit:0\n"));
    assertEquals(0, code);
  }

  @Test
  public void emulatorOptionsReachTheCommandLine() throws Exception {
    // With no MIDlet-Jar-URL and no JAR, jarFileName stays null, which is why the checks are
    // skipped.
    File jad = suite(tmp.getRoot(), "nojar", "MIDlet-Name: Hello\n", null, 0);
    String printed = host(CUI_HOME, "-http_proxy", "proxy:8080", "-heapsize", "4096",
        "-classpath", "mylib", "-tracemethodcallsverbose", "-tracegarbagecollection", "-traceall",
        "-ontop", "-Dfoo=bar", "-jad", jad.getPath());
    assertTrue(printed.contains("No JAR file used, skipping JAD / JAR checking."));
    // The expected order is fixed, not the order given: -traceall comes before -tracegc, even
    // though -traceall was passed last. The trace options also appear under shorter names.
    assertTrue(printed, printed.matches("(?s).*\nEmulator command: \\S+ -parent_port \\d+ "
        + "-http_proxy proxy:8080 -heapsize 4096 -traceall -tracegc -tracemethodsverbose -ontop "
        + "-classpath " + API + File.pathSeparator + "mylib -Xdescriptor " + jad.getPath() + "\n.*"));
    assertEquals(0, code);
  }

  @Test
  public void suiteChecksWarnButLaunch() throws Exception {
    File good = suite(tmp.newFolder(), "hello", GOOD_JAD, GOOD_MANIFEST, 100);
    assertTrue(host(NOKIA_HOME, "-Xdescriptor", good.getPath())
        .contains("JAR file used so perform JAD/JAR checking...\nJAD / JAR checks all passed!\n"));

    File dir = tmp.newFolder();
    File bad = suite(dir, "bad", GOOD_JAD.replace("100", "40000").replace("Vendor: Me", "Vendor: X")
        .replace("hello.jar", "file://" + dir + "/hello.jar"),
        GOOD_MANIFEST.replace("MIDP-1.0", "MIDP-2.0"), 40000);
    String printed = host(NOKIA_HOME, "-Xdescriptor", bad.getPath());
    // The warnings appear in the order the checks run; they never change the exit line.
    assertTrue(printed, printed.contains("WARNING: JAR file is too large for actual device\n"
        + "WARNING: Midlet-Data-Size is too large for actual device\n"
        + "WARNING: MIDlet-Vendor differs between JAD and JAR\n"
        + "WARNING: MicroEdition-Profile MIDP-2.0 is not supported by actual device\n"));
    assertFalse(printed.contains("all passed"));
    assertTrue(printed.contains("exit:0"));
  }

  @Test
  public void debugLaunchRelaysTheDebuggerToTheVm() throws Exception {
    // Binding port 0 and closing it gives a port that is probably free for the debug proxy.
    ServerSocket free = new ServerSocket(0);
    final int debugPort = free.getLocalPort();
    free.close();
    final File jad = suite(tmp.getRoot(), "nojar", "MIDlet-Name: Hello\n", null, 0);
    // An array, so the anonymous thread can hand back the output.
    final String[] printed = new String[1];
    // run blocks until the emulator exits, while the test must connect as the debugger in the
    // meantime.
    Thread launch = new Thread() {
      public void run() {
        try {
          printed[0] = host(NOKIA_HOME, "-debugger", "-dbg_port", "" + debugPort, "-jad", jad.getPath());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    };
    launch.start();
    String echoed = "";
    // Polls up to 100 times, 100 ms apart, about 10 seconds, until a connection returns bytes.
    for (int tries = 0; tries < 100 && echoed.isEmpty(); tries++) {
      Thread.sleep(100);
      try (Socket debugger = new Socket("localhost", debugPort)) {
        debugger.getOutputStream().write("ping".getBytes());
        byte[] buffer = new byte[4];
        // A single read of up to 4 bytes; a short read still ends the loop and then fails the
        // assertion below.
        int n = debugger.getInputStream().read(buffer);
        echoed = n > 0 ? new String(buffer, 0, n) : "";
      } catch (java.io.IOException e) {
        // the proxy or the VM does not listen yet
      }
    }
    launch.join(30000);
    assertEquals("ping", echoed);
    // The backreference \1 requires the proxy's -r port to equal the VM's -port.
    assertTrue(printed[0], printed[0].matches("(?s).*\nEmulator command: .* -debugger -port (\\d+) .*"
        + "\nDebug proxy command: kdp.KVMDebugProxy -l " + debugPort + " -p -r localhost \\1 .*"));
    assertEquals(0, code);
  }

  @Test
  public void toolkitHostLaunchReturnsTheExitCode() throws Exception {
    File jad = suite(tmp.getRoot(), "hello", GOOD_JAD, GOOD_MANIFEST, 10);
    String printed = host(CUI_HOME, "-Xdescriptor", jad.getPath());
    assertTrue(printed, printed.contains("\nemulator stand-in: -parent_port "));
    assertTrue(printed.endsWith("-Xdescriptor " + jad.getPath() + "\nexit:0\n"));
    assertEquals(0, code);
  }

  @Test
  public void badSetupIsRefused() throws Exception {
    // The relative home path is refused with code 1.
    assertTrue(commandLine("stubs/cui", "-version").contains("Invalid system property emulator.home."));
    assertEquals(1, code);

    // An empty home folder has no properties file, so reading fails with a non-zero code.
    File home = tmp.newFolder("home");
    assertTrue(host(home.getPath(), "-version").contains(
        "Cannot read properties from " + home + File.separator + "home.properties"));
    assertTrue(code != 0);

    // A readable home whose emulator.class names no loadable class fails with code 1.
    Files.write(new File(home, "home.properties").toPath(), "emulator.class=no.Such\n".getBytes());
    assertTrue(host(home.getPath(), "-version").contains("Cannot instantiate emulator class: no.Such"));
    assertEquals(1, code);
  }
}
