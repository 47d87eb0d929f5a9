/*
 * Gathers the settings of one emulator run from two sources: the emulator home's properties and
 * the command-line arguments. initializeFromJBuilder5 fetches the properties itself and hands them
 * to initializeFromWTK103. That method first copies the class, binary, API classpath and
 * debug-proxy settings from the properties. It then walks the arguments once, sorting each into
 * its own field, into the list of trace options or into the list of other parameters. When
 * debugging is asked for without a debug port, it finally takes a port from PortAllocator. The
 * getters only report what that parse stored, so they mean something only after it has returned 0.
 */
package com.nokia.phone.sdk;

import com.nokia.phone.sdk.util.JAD;
import com.nokia.phone.sdk.util.PortAllocator;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * The settings of one emulator run: the emulator home's properties and the parsed command-line
 * options of the usage text.
 */
public class InvocationParameters {

  /* Keys of the emulator home's properties file */
  static final String EMULATOR_CLASS = "emulator.class";
  static final String EMULATOR_BINARY = "emulator.binary";
  static final String API_CLASSPATH = "api.classpath";
  static final String LAUNCH_KDP = "launch.kdp";

  /**
   * Membership here is what sends an option to traces instead of otherParams; a trace option left
   * off this list is passed on as an other parameter.
   */
  private static final List TRACE_OPTIONS = Arrays.asList(new String[] {
      "-tracememoryallocation", "-tracegarbagecollection", "-tracegarbagecollectionverbose",
      "-traceclassloading", "-traceclassloadingverbose", "-traceverifier", "-tracestackmaps",
      "-tracebytecodes", "-tracemethodcalls", "-tracemethodcallsverbose", "-tracestackchunks",
      "-traceframes", "-traceexceptions", "-traceevents", "-tracemonitors", "-tracethreading",
      "-tracenetworking", "-traceall"});

  /**
   * Null when the properties lack emulator.class, because that key is read without a default.
   */
  String emulatorClass;
  String emulatorBinary;
  String apiClassPath = "";
  String classPath;
  String jadFileName;
  /**
   * Derived from the JAD's MIDlet-Jar-URL, so it stays null when that attribute is missing.
   */
  String jarFileName;
  /**
   * Not set by the parsing in this class.
   */
  int parentPort = -1;
  /** Negative when -port was not given. */
  int kvmPort = -1;
  /** Negative when -dbg_port was not given. */
  int debugPort = -1;
  boolean debugMode;
  /**
   * Only the value false, in any case, turns this off; a missing key or any other value keeps it
   * true.
   */
  boolean launchKDP = true;

  private boolean versionText;
  private boolean helpText;
  private String proxyHost;
  /**
   * Both stay 0 when their options are absent.
   */
  private int proxyPort;
  private int heapSize;
  /**
   * Holds trace options in the order given, duplicates included; the getters only test membership,
   * so repeats do no harm.
   */
  private Vector traces = new Vector();
  private Vector otherParams = new Vector();

  /**
   * Start from the command line: reads the properties of the home that the system property
   * emulator.home names, then parses the arguments.
   */
  int initializeFromJBuilder5(String[] args) {
    // getProperties can return null, which initializeFromWTK103 turns into exit code 1.
    return initializeFromWTK103(
        new Emulator().getProperties(System.getProperty("emulator.home")), args);
  }

  /**
   * Start from a toolkit host, which has read the properties. Returns 0, or non-zero after a
   * message where the run cannot go on.
   */
  int initializeFromWTK103(Properties properties, String[] args) {
    // getProperties has told why there are none
    if (properties == null) {
      return 1;
    }
    emulatorClass = properties.getProperty(EMULATOR_CLASS);
    // A missing key gives "", which is not absolute and so resolves to the home folder itself.
    emulatorBinary = properties.getProperty(EMULATOR_BINARY, "");
    if (!new File(emulatorBinary).isAbsolute()) {
      // For example, bin/emu under home /opt/emu becomes /opt/emu/bin/emu; absolute paths are kept
      // as given.
      emulatorBinary = new File(System.getProperty("emulator.home"), emulatorBinary).getPath();
    }
    apiClassPath = properties.getProperty(API_CLASSPATH, "");
    launchKDP = !"false".equalsIgnoreCase(properties.getProperty(LAUNCH_KDP));

    // Options that take a value read it with args[++i], so the value is consumed here and never
    // parsed as an option.
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      try {
        if (arg.equals("-help")) {
          helpText = true;
        } else if (arg.equals("-version")) {
          versionText = true;
        } else if (arg.equals("-debugger")) {
          debugMode = true;
        } else if (arg.equals("-http_proxy")) {
          String proxy = args[++i];
          // lastIndexOf splits at the last colon: proxy:8080 gives host proxy and port 8080.
          // Without a colon, substring(0, -1) throws and the run stops in the RuntimeException
          // handler.
          int colon = proxy.lastIndexOf(':');
          proxyHost = proxy.substring(0, colon);
          proxyPort = Integer.parseInt(proxy.substring(colon + 1));
        } else if (arg.equals("-dbg_port")) {
          debugPort = Integer.parseInt(args[++i]);
        } else if (arg.equals("-port")) {
          kvmPort = Integer.parseInt(args[++i]);
        } else if (arg.equals("-heapsize")) {
          heapSize = Integer.parseInt(args[++i]);
        } else if (arg.equals("-classpath")) {
          classPath = args[++i];
        } else if (arg.equals("-Xdescriptor") || arg.equals("-jad")) {
          jadFileName = args[++i];
          // Both option spellings load the descriptor at once to find the JAR.
          jarFileName = new JAD(jadFileName).getJarFileName();
        } else if (TRACE_OPTIONS.contains(arg)) {
          traces.addElement(arg);
        } else {
          // Unknown options and bare arguments alike land here, in their original order.
          otherParams.addElement(arg);
        }
      } catch (ArrayIndexOutOfBoundsException e) {
        System.err.println("Emulator: option " + arg + " needs a value.");
        return 1;
      } catch (RuntimeException e) {
        // By now i points at the value, so -heapsize big prints big.
        System.err.println("Emulator: invalid value for option " + arg + ": " + args[i]);
        return 1;
      }
    }

    // The debug proxy binds the debug port itself; the reservation only keeps the other ports
    // of the run off it.
    if (debugMode && debugPort < 0) {
      try {
        // A null return when no port is left fails in getLocalPort, and that failure is caught
        // below.
        ServerSocket debugSocket = PortAllocator.reservePort();
        debugPort = debugSocket.getLocalPort();
        debugSocket.close();
      } catch (Exception e) {
        System.err.println("Emulator: no free port for the debug proxy.");
        return 1;
      }
    }
    return 0;
  }

  public boolean getVersionText() { return versionText; }
  public boolean getHelpText() { return helpText; }
  public String getJadFileName() { return jadFileName; }
  public String getJarFileName() { return jarFileName; }
  public String getEmulatorBinary() { return emulatorBinary; }
  public int getParentPort() { return parentPort; }
  public boolean getDebugMode() { return debugMode; }
  public int getKvmPort() { return kvmPort; }
  public String getProxyHost() { return proxyHost; }
  public int getProxyPort() { return proxyPort; }
  public int getHeapSize() { return heapSize; }
  public String getApiClassPath() { return apiClassPath; }
  public String getClassPath() { return classPath; }
  /**
   * Returns the live Vector, so a caller's changes show in this object.
   */
  public Vector getOtherParams() { return otherParams; }

  /**
   * Each trace getter tests for its exact option string. So -traceall sets only getTraceAll, and
   * -tracegarbagecollectionverbose does not set getTraceGc.
   */
  public boolean getTraceAllocation() { return traces.contains("-tracememoryallocation"); }
  public boolean getTraceGc() { return traces.contains("-tracegarbagecollection"); }
  public boolean getTraceGcVerbose() { return traces.contains("-tracegarbagecollectionverbose"); }
  public boolean getTraceClass() { return traces.contains("-traceclassloading"); }
  public boolean getTraceClassVerbose() { return traces.contains("-traceclassloadingverbose"); }
  public boolean getTraceVerifier() { return traces.contains("-traceverifier"); }
  public boolean getTraceStackmaps() { return traces.contains("-tracestackmaps"); }
  public boolean getTraceBytecodes() { return traces.contains("-tracebytecodes"); }
  public boolean getTraceCalls() { return traces.contains("-tracemethodcalls"); }
  public boolean getTraceCallsVerbose() { return traces.contains("-tracemethodcallsverbose"); }
  public boolean getTraceStackchunks() { return traces.contains("-tracestackchunks"); }
  public boolean getTraceFrames() { return traces.contains("-traceframes"); }
  public boolean getTraceExceptions() { return traces.contains("-traceexceptions"); }
  public boolean getTraceEvents() { return traces.contains("-traceevents"); }
  public boolean getTraceMonitors() { return traces.contains("-tracemonitors"); }
  public boolean getTraceThreading() { return traces.contains("-tracethreading"); }
  public boolean getTraceNetworking() { return traces.contains("-tracenetworking"); }
  public boolean getTraceAll() { return traces.contains("-traceall"); }
}
