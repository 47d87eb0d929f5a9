/*
 * Builds the KVM command line for CUI devices from an InvocationParameters object, and supplies
 * the JAD/JAR checks and the help and version texts that the Emulator base class calls for.
 * Emulator.runEmulator first prints help or version and returns if either is asked for. Otherwise
 * it runs the checks when a JAR is named and reserves the parent port, plus the KVM port in debug
 * mode when none was given. Only then does it call formEmulatorCommand, so both port values are
 * already set when the command is built. The command's words come in a fixed order: binary, parent
 * port, debug options, proxy, heap, trace flags, pass-through options, classpath, descriptor.
 */
package com.nokia.phone.sdk;

import com.nokia.phone.sdk.util.StringVector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Toolkit-specific part of emulator for CUI versions. Its methods operate with
 * arguments to KVM.
 */
class CUIEmulator extends Emulator {

  // Version and usage texts

  private String versionString = "Profile Spec    : MIDP-1.0"
                                 + "\n" + "Emulator Version: Beta 0.1" + "\n"
                                 + "Configuration   : CLDC-1.0";

  /**
   * Printed by usage() when help is requested, after which runEmulator returns 0 without forming a
   * command or starting the VM.
   */
  private String usageString =
      "\n" +
      "Usage:" + "\n" +
      "java -classpath <path> -Demulator.home=<emulator root dir> com.nokia.phone.sdk.Emulator" + "\n" +
      "       [options] -Xdescriptor < file>" + "\n" +
      "" + "\n" +
      "where:" + "\n" +
      "" + "\n" +
      "  -help" + "\n" +
      "      Shows emulator help text." + "\n" +
      "" + "\n" +
      "  -version" + "\n" +
      "      Shows emulator version." + "\n" +
      "" + "\n" +
      "  -http_proxy <host>:<port>" + "\n" +
      "      Specifies an HTTP proxy to use for networking." + "\n" +
      "" + "\n" +

      "  -debugger" + "\n" +
      "      Runs the application with debugging enabled." + "\n" +
      "" + "\n" +
      "  -dbg_port <port>" + "\n" +
      "      Specifies the TCP/IP port number to be used between" + "\n" +
      "      debugger and debug proxy. By default, the emulator" + "\n" +
      "      assigns the first unallocated port starting from 2810." + "\n" +
      "" + "\n" +
      "  -port <port>" + "\n" +
      "      TCP/IP port number between VM and debug proxy." + "\n" +
      "      By default, the emulator assigns the first unallocated" + "\n" +
      "      port starting from 2810." + "\n" +
      "" + "\n" +
      "  -classpath <path>" + "\n" +
      "      Specifies the directories and JAR files to be searched" + "\n" +
      "      for classes. May include both library and application" + "\n" +
      "      class directories and JAR packages." + "\n" +
      "" + "\n" +
      "  -Xdescriptor < file> | -jad < file>" + "\n" +
      "      Specifies the name of the JAD file to use for finding" + "\n" +
      "      the JAR to execute. The option must always be supplied." + "\n" +
      "      JAR will be searched for using these rules:" + "\n" +
      "      (1) If JAD contains the entry for MIDlet-Jar-URL, and" + "\n" +
      "          (1.1) If URL is a relative file URL, look for JAR" + "\n" +
      "                using location of JAD file as reference." + "\n" +
      "          (1.2) If URL is an absolute file URL, look for JAR" + "\n" +
      "                using the absolute path." + "\n" +
      "      (2) If JAD does not contain the entry for MIDlet-Jar-URL," + "\n" +
      "          search from the classpath." + "\n" +
      "" + "\n" +
      "  -ontop" + "\n" +
      "      Keeps the emulator window always on top." + "\n" +
      "" + "\n" +
      "  -heapsize <size in bytes>" + "\n" +
      "      Specifies the Java heap size for the emulator." + "\n" +
      "" + "\n" +
      "  Tracing options:" + "\n" +
      "  -tracememoryallocation" + "\n" +
      "  -tracegarbagecollection" + "\n" +
      "  -tracegarbagecollectionverbose" + "\n" +
      "  -traceclassloading" + "\n" +
      "  -traceclassloadingverbose" + "\n" +
      "  -traceverifier" + "\n" +
      "  -tracestackmaps" + "\n" +
      "  -tracebytecodes" + "\n" +
      "  -tracemethodcalls" + "\n" +
      "  -tracemethodcallsverbose" + "\n" +
      "  -tracestackchunks" + "\n" +
      "  -traceframes" + "\n" +
      "  -traceexceptions" + "\n" +
      "  -traceevents" + "\n" +
      "  -tracemonitors" + "\n" +
      "  -tracethreading" + "\n" +
      "  -tracenetworking" + "\n";

  /**
   * Form command line to be passed to emulator
   *
   */

  protected StringVector formEmulatorCommand(
      InvocationParameters parameters) {

    // The binary goes in first because Runtime.exec takes the first array element as the program
    // to run and the rest as its arguments.
    StringVector cmd = new StringVector();

    /* add emulator executable name to the command line */
    cmd.add(parameters.getEmulatorBinary());

    /* Add parameter for specifying port for communication with KVM */
    cmd.add("-parent_port");
    // The emulator connects back on this port, and executeNativeEmulator waits up to one minute to
    // accept that connection before waiting for the process to exit.
    cmd.add(Integer.toString(parameters.getParentPort()));

    if (parameters.getDebugMode()) {
      /* Add options for debugging to the command line */
      cmd.add("-debugger");
      cmd.add("-port");
      // This port is either the one the user gave or one reserved by runEmulator when none was
      // given; executeNativeEmulator closes the reserving socket before exec so the VM can bind
      // it.
      cmd.add(Integer.toString(parameters.getKvmPort()));
    }

    /* Add HTTP Proxy */
    if (parameters.getProxyHost() != null) {
      cmd.add("-http_proxy");
      // Host and port are joined into one argument, e.g. host "proxy" and port 8080 give
      // "proxy:8080".
      cmd.add(parameters.getProxyHost() + ":"
	      + parameters.getProxyPort());
    }

    /* Add "-heapsize" and value */
    if (parameters.getHeapSize() > 0) {
      // A heap size of zero or less leaves the option out entirely.
      cmd.add("-heapsize");
      cmd.add(Integer.toString(parameters.getHeapSize()));
    }

    /* Add "-TraceCalls" */
    if (parameters.getTraceCalls()) {
      // Each trace flag is tested on its own and appended in this order, so any combination can
      // appear on one command line.
      cmd.add("-tracemethods");
    }

    /* Add "-TraceNetworking" */
    if (parameters.getTraceNetworking()) {
      cmd.add("-tracenetworking");
    }

    /* Add "-TraceGCVerbose" */
    if (parameters.getTraceGcVerbose()) {
      cmd.add("-tracegcverbose");
    }

    /* Add "-TraceExceptions" */
    if (parameters.getTraceExceptions()) {
      cmd.add("-traceexceptions");
    }

    /* Add "-TraceStackchunks" */
    if (parameters.getTraceStackchunks()) {
      cmd.add("-tracestackchunks");
    }

    /* Add "-TraceFrames" */
    if (parameters.getTraceFrames()) {
      cmd.add("-traceframes");
    }

    /* Add "-TraceClassVerbose" */
    if (parameters.getTraceClassVerbose()) {
      cmd.add("-traceclassloadingverbose");
    }

    /* Add "-TraceEvents" */
    if (parameters.getTraceEvents()) {
      cmd.add("-traceevents");
    }

    /* Add "-TraceAllocation" */
    if (parameters.getTraceAllocation()) {
      cmd.add("-traceallocation");
    }

    /* Add "-TraceStackmaps" */
    if (parameters.getTraceStackmaps()) {
      cmd.add("-tracestackmaps");
    }

    /* Add "-TraceClass" */
    if (parameters.getTraceClass()) {
      cmd.add("-traceclassloading");
    }

    if (parameters.getTraceAll()) {
      // -traceall is added alongside any individual trace flags already appended, not in place of
      // them.
      cmd.add("-traceall");
    }

    if (parameters.getTraceVerifier()) {
      cmd.add("-traceverifier");
    }

    if (parameters.getTraceMonitors()) {
      cmd.add("-tracemonitors");
    }

    if (parameters.getTraceGc()) {
      cmd.add("-tracegc");
    }
    if (parameters.getTraceCallsVerbose()) {
      cmd.add("-tracemethodsverbose");
    }
    if (parameters.getTraceThreading()) {
      cmd.add("-tracethreading");
    }
    if (parameters.getTraceBytecodes()) {
      cmd.add("-tracebytecodes");
    }

    if (parameters.getOtherParams().size() > 0) {

      Vector vTemp = parameters.getOtherParams();
      int iParams = parameters.getOtherParams().size();

      /* Pass other parameters on, except system property definitions */
      for (int i=0; i<iParams; i++) {
  	    String strParam = (String) vTemp.elementAt(i);
  	    // Any entry starting with -D or -d is dropped, not only property definitions; the
  	    // remaining entries keep their original order, e.g. ["-Dx=1", "-ontop"] passes only
  	    // "-ontop".
  	    if (!strParam.startsWith("-D") && !strParam.startsWith("-d")) {
          cmd.add(strParam);
        } // if strParms...
      }  // for
    } // if parm size > 0


    // The classpath is API path, then user classpath, then JAR, joined with File.pathSeparator,
    // the same assembly runKDP uses for the debug proxy; on Unix "api.zip", "classes" and
    // "app.jar" give "api.zip:classes:app.jar".
    String classPath = parameters.getApiClassPath();

    if (parameters.getClassPath() != null &&
        !parameters.getClassPath().equals(""))
      classPath = classPath.concat(File.pathSeparator
                                   + parameters.getClassPath());

    if (parameters.getJarFileName() != null &&
        !parameters.getJarFileName().equals(""))
      classPath = classPath.concat(File.pathSeparator
                                   + parameters.getJarFileName());

    // An empty result leaves out -classpath rather than passing an empty value.
    if (classPath != null &&
        !classPath.equals("")) {
      cmd.add("-classpath");
      cmd.add(classPath);
    }

    /* Add the path to JAD file */
    if (parameters.getJadFileName() != null) {
      // The descriptor comes last; without a JAD name, no -Xdescriptor is added.
      cmd.add("-Xdescriptor");
      cmd.add(parameters.getJadFileName());
    }

    // runEmulator treats a null command as failure code 2, but this method returns a non-null
    // vector on every path.
    return cmd;

  }

  protected List getJADJARChecks() {
    // runEmulator passes this list to JADJARCheck.performChecks only when a JAR file name is set,
    // and prints a pass message when the result is 0.
    List checks = new ArrayList(5);
    String []profiles = {
      null,
      "MIDP-1.0"
    };
    String []configurations = {
      null,
      "CLDC-1.0"
    };

    // The JAR size check and the data size check both receive the same 32200 limit; DataSizeCheck
    // compares MIDlet-Data-Size against it.
    checks.add(new JARSizeCheck(32200L));
    checks.add(new DataSizeCheck(32200L));
    checks.add(new JADandJARattribute("MIDlet-Name"));
    checks.add(new JADandJARattribute("MIDlet-Vendor"));
    checks.add(new JADandJARattribute("MIDlet-Version", false));
    // Each of these checks tests one JAR manifest attribute against its array of accepted values.
    checks.add(new JARattributeOneOf("MicroEdition-Profile", profiles));
    checks.add(new JARattributeOneOf("MicroEdition-Configuration", configurations));
    return checks;
  }

  protected void usage() {
    System.out.print(usageString);
  }

  protected void version() {
    // print adds no newline, and versionString does not end with one.
    System.out.print(versionString);
  }

}
