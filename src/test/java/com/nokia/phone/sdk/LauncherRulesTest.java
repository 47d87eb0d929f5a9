/*
 * Tests the rules behind the launch in-process: option parsing, home settings, port reservation
 * and the suite checks. It calls InvocationParameters, PortAllocator, JAD and the check classes
 * directly. Fields such as launchKDP and debugPort are read through package access. suite from
 * EmulatorTest builds the JAD and JAR that the checks read.
 */
package com.nokia.phone.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.phone.sdk.util.JAD;
import com.nokia.phone.sdk.util.PortAllocator;
import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Properties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that the jobs rest on: option parsing, the home's settings, ports and suite checks. */
public class LauncherRulesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Fails the test unless the parse returns 0.
   */
  static InvocationParameters parse(Properties properties, String... args) {
    InvocationParameters parameters = new InvocationParameters();
    assertEquals(0, parameters.initializeFromWTK103(properties, args));
    return parameters;
  }

  @Test
  public void optionsGoToTheirOwnGetters() {
    InvocationParameters p = parse(new Properties(), "-tracememoryallocation",
        "-tracegarbagecollection", "-traceclassloadingverbose", "-tracemethodcallsverbose",
        "-ontop", "-Dx=y", "-port", "7000");
    assertTrue(p.getTraceAllocation() && p.getTraceGc() && p.getTraceClassVerbose()
               && p.getTraceCallsVerbose());
    // Matching is exact, so the verbose options do not set their plain counterparts.
    assertFalse(p.getTraceGcVerbose() || p.getTraceClass() || p.getTraceCalls() || p.getTraceAll());
    // Unknown options are kept in order; a Vector equals a List with the same elements.
    assertEquals(Arrays.asList("-ontop", "-Dx=y"), p.getOtherParams());
    assertEquals(7000, p.getKvmPort());
    assertFalse(p.getDebugMode());
  }

  @Test
  public void badOptionValuesStopTheRun() {
    // Each case fails differently. big fails integer parsing, and proxy has no colon, so
    // substring(0, -1) throws. The last two lack their value and run past the end of the array.
    String[][] bad = {{"-heapsize", "big"}, {"-http_proxy", "proxy"}, {"-dbg_port"}, {"-jad"}};
    for (int i = 0; i < bad.length; i++) {
      assertEquals(1, new InvocationParameters().initializeFromWTK103(new Properties(), bad[i]));
    }
    assertEquals(1, new InvocationParameters().initializeFromWTK103(null, new String[0]));
  }

  @Test
  public void homeSettingsAreRead() {
    // A relative emulator.binary is resolved against this folder.
    System.setProperty("emulator.home", "/opt/emu");
    Properties properties = new Properties();
    properties.setProperty("emulator.binary", "bin/emu");
    properties.setProperty("launch.kdp", "false");
    InvocationParameters p = parse(properties);
    // Built with File so the expected separator matches the platform.
    assertEquals(new File("/opt/emu/bin/emu").getPath(), p.getEmulatorBinary());
    assertFalse(p.launchKDP);
    assertEquals("", p.getApiClassPath());

    properties.setProperty("emulator.binary", "/usr/bin/emu");
    assertEquals("/usr/bin/emu", parse(properties).getEmulatorBinary());
    assertTrue(parse(new Properties()).launchKDP);
  }

  @Test
  public void debugPortIsReservedApartFromTheOtherPorts() throws Exception {
    InvocationParameters p = parse(new Properties(), "-debugger");
    // The allocator starts at 2810, so any reserved port is at least that.
    assertTrue(p.debugPort >= 2810);
    // The reservation was closed, so the port can be bound again.
    new ServerSocket(p.debugPort).close();
    ServerSocket next = PortAllocator.reservePort();
    // nextPort has already moved past the debug port, so the allocator never returns it again.
    assertNotEquals(p.debugPort, next.getLocalPort());
    next.close();
    // An explicit -dbg_port skips the reservation.
    assertEquals(4000, parse(new Properties(), "-debugger", "-dbg_port", "4000").debugPort);
  }

  @Test
  public void checksFollowTheirRules() throws Exception {
    File dir = tmp.getRoot();
    // The manifest holds only MIDlet-Name, which leaves the other attributes absent from the JAR.
    JAD jad = new JAD(EmulatorTest.suite(dir, "a", "MIDlet-Jar-URL: hello.jar\nMIDlet-Name: A\n"
        + "MIDlet-Vendor: V\n", "MIDlet-Name: A\n", 10).getPath());
    long size = new File(dir, "hello.jar").length();
    assertEquals(0, new JARSizeCheck(size).check(jad));
    // The limit is inclusive: exactly size bytes passes, and size - 1 fails with 4.
    assertNotEquals(0, new JARSizeCheck(size - 1).check(jad));

    assertEquals(0, new JADandJARattribute("MIDlet-Name").check(jad));
    // MIDlet-Vendor is missing from the manifest, so the check fails with 2 even without matching.
    assertNotEquals(0, new JADandJARattribute("MIDlet-Vendor", false).check(jad));

    // The profile is absent from the manifest, and the null entry allows that.
    assertEquals(0, new JARattributeOneOf("MicroEdition-Profile", new String[] {null, "P"}).check(jad));
    // A is not in the list, so the check returns 6.
    assertNotEquals(0, new JARattributeOneOf("MIDlet-Name", new String[] {null, "P"}).check(jad));

    assertEquals(0, JADJARCheck.performChecks(jad, null));
    // One failing check among passing ones makes the whole result non-zero; here it is the failing
    // check's 4.
    assertNotEquals(0, JADJARCheck.performChecks(jad, Arrays.asList(
        new JARSizeCheck(size - 1), new JARSizeCheck(size))));
  }
}
