package com.nokia.phone.sdk;

import com.nokia.phone.sdk.util.JAD;
import com.nokia.phone.sdk.util.Logger;
import com.nokia.phone.sdk.util.PortAllocator;
import com.nokia.phone.sdk.util.StreamCopier;
import com.nokia.phone.sdk.util.StringVector;
import kdp.KVMDebugProxy;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Properties;

/**
 * This class implements the core of MIDP emulator. Toolkit-specific emulators
 * should extend this class and implement methods usage(), version(),
 * formEmulatorCommand() and getJADJARChecks().
 */

public class Emulator implements com.sun.kvem.environment.Emulator {
  /**
   * The sockets stay bound from reservation until use, so no other process can take their ports in
   * the meantime.
   */
  private ServerSocket parentSocket;
  private ServerSocket kvmSocket;

  /* Constructor */
  public Emulator() {
    parentSocket = null;
    kvmSocket = null;
  }

  /**
   * Loads emulator properties from the properties file in emulator home,
   * named after the home directory.
   */
  public Properties getProperties(String emulatorHome) {
    // load MIDP related properties
    Properties midpProperties = new Properties();
    FileInputStream fis = null;
    String emulatorPropertiesBaseName = null;

    try {
      File emuPathFile = new File(emulatorHome);

      // emulator.home must be an existing absolute directory. Its last name part names the file,
      // so "/opt/emu" reads "/opt/emu/emu.properties".
      if (!emuPathFile.isAbsolute() || !emuPathFile.exists() ||
          !emuPathFile.isDirectory() ||
          (emulatorPropertiesBaseName = emuPathFile.getName()).equals("")) {
        System.err.println("Invalid system property emulator.home.");
        return null;
      }
    } catch (Exception e) {
      System.err.println("Invalid system property emulator.home.");
      return null;
    }

    String properyFilePath = emulatorHome + File.separator +
	emulatorPropertiesBaseName + ".properties";

    try {
      fis = new FileInputStream(properyFilePath);
      midpProperties.load(fis);
    } catch (Exception e) {
      System.err.println("Cannot read properties from "
			 + properyFilePath);
      return null;
    } finally {
      close(fis);
    }

    return midpProperties;
  }

  /**
   * Runs emulator.
   */

  public int run(Properties midpProperties, String [] args) {
    int returnCode;
    InvocationParameters parameters = new InvocationParameters();
    returnCode = 0;

    // A non-zero code from parsing stops the run before any subclass is created.
    if ((returnCode = parameters.initializeFromWTK103(midpProperties, args))
        != 0) {
      return returnCode;
    }

    if (returnCode == 0) {
      returnCode = runEmulatorSubClass(parameters);
    }

    return returnCode;
  }

  /**
   * Main method to start Emulator from the command line.
   */

  public static void main(String[] args) {
    Emulator wrapper = new Emulator();
    wrapper.runFromJBuilder5(args);
  }

  /**
   * Runs emulator with the given command-line arguments and exits
   * with its return code.
   */
  protected void runFromJBuilder5(String [] args) {
    int returnCode = 0;
    InvocationParameters parameters = new InvocationParameters();
    returnCode = parameters.initializeFromJBuilder5(args);

    if (returnCode == 0) {
      returnCode = runEmulatorSubClass(parameters);
    }

    System.exit(returnCode);
  }
  /**
   * Runs emulator subclass.
   */

  int runEmulatorSubClass(InvocationParameters parameters) {
    // The named class needs a no-argument constructor reachable from this package. Any failure,
    // including a class that is not an Emulator, gives exit code 1.
    Emulator subClass = instantiateEmulator(parameters.emulatorClass);

    /* Instantiate and run emulator for the current device */
    if (subClass == null) {
      System.err.println("Cannot instantiate emulator class: "
                         + parameters.emulatorClass);
      return 1;
    }

    return subClass.runEmulator(parameters);

  }

  /**
   * Instantiate emulator subclass.
   */

  Emulator instantiateEmulator(String className) {
    if (className == null) {
      return  null;
    }

    try {
      return  (Emulator) Class.forName(className).newInstance();
    } catch (Exception e) {
      return  null;
    }
  }

  /**
   * Runs emulator.
   */

  int runEmulator(InvocationParameters parameters) {
    /* Display version of emulator only */
    if (parameters.getVersionText()) {
      version();
      return 0;
    }

    /* Display help text only */
    if (parameters.getHelpText()) {
      usage();
      return 0;
    }

    // The checks only print results; a failing check does not stop the launch.
    if(parameters.getJarFileName()!=null) {
      System.out.println("JAR file used so perform JAD/JAR checking...");
      JAD jad = new JAD(parameters.getJadFileName());
      if(JADJARCheck.performChecks(jad, getJADJARChecks())==0) {
        System.out.println("JAD / JAR checks all passed!");
      }
    } else {
      System.out.println("No JAR file used, skipping JAD / JAR checking.");
    }

    /* Allocate ports for communication between the emulator and KDP */
    parentSocket = PortAllocator.reservePort();
    // The port must be known before formEmulatorCommand runs, because the command passes it as
    // -parent_port.
    parameters.parentPort = parentSocket.getLocalPort();
    // A negative kvmPort means none was given. A port is reserved only in debug mode.
    if (parameters.debugMode && parameters.kvmPort < 0) {
      kvmSocket = PortAllocator.reservePort();
      parameters.kvmPort = kvmSocket.getLocalPort();
    }

    /* Form command line */

    StringVector cmd = formEmulatorCommand(parameters);

    if (cmd == null) {
      System.err.println("Emulator: Could not form emulator command line.");
      close(parentSocket);
      close(kvmSocket);
      return 2;
    }

    /* Determine emulator's working directory */
    File wd = (new File(parameters.emulatorBinary)).getParentFile();

    // The binary path needs a directory part; a bare "emu.exe" has no parent.
    if (wd == null) {
      System.err.println("Emulator: Failed to determine emulator working directory.");
      close(parentSocket);
      close(kvmSocket);
      return 3;
    }

    /* Execute emulator */
    Logger.println("Emulator command: " + cmd.toString());
    System.out.println("Emulator command: " + cmd.toString());
    // The exit codes are 2 when no command is formed, 3 when there is no working directory,
    // otherwise the process exit code or 1 on failure.
    int exit = executeNativeEmulator(cmd.toStringArray(), wd, parentSocket, parameters);
    System.out.println("exit:" + exit);
    doCleanup();
    return exit;
  }

  int runKDP(InvocationParameters parameters) {
    /* Create KDP command line */
    StringVector kdpCmd = new StringVector();

    String classPath = parameters.apiClassPath;

    if (parameters.classPath != null &&
        !parameters.classPath.equals(""))
      classPath = classPath.concat(File.pathSeparator
                                 + parameters.classPath);

    if (parameters.jarFileName != null &&
        !parameters.jarFileName.equals(""))
      classPath = classPath.concat(File.pathSeparator
                                 + parameters.jarFileName);

    kdpCmd.add("-l");
    // The proxy listens on debugPort and connects to the VM at localhost:kvmPort. debugPort is not
    // reserved here.
    kdpCmd.add(Integer.toString(parameters.debugPort));
    kdpCmd.add("-p");
    kdpCmd.add("-r");
    kdpCmd.add("localhost");
    kdpCmd.add(Integer.toString(parameters.kvmPort));
    kdpCmd.add("-classpath");
    kdpCmd.add(classPath);

    try {
      Logger.println("Debug proxy command: kdp.KVMDebugProxy " +
                         kdpCmd.toString());
      System.out.println("Debug proxy command: kdp.KVMDebugProxy " +
          kdpCmd.toString());

      KVMDebugProxy.main(kdpCmd.toStringArray());
      Logger.println("Debug proxy threads started...");
    } catch (Exception ex) {
      System.err.println("Emulator: Could not start debug proxy: " + ex);
      return 1;
    }
    return 0;
  }

  int executeNativeEmulator(String[] cmd, File wd, ServerSocket parent, InvocationParameters parameters) {
    try {
      Process emuProc;

      /* Close KVM port to unlock while KVM is running */
      if (kvmSocket != null) {
        // The reserved KVM port is released just before the launch so the VM can bind it.
        kvmSocket.close();
      }

      emuProc = Runtime.getRuntime().exec(cmd, null, wd);

      /* Copy stdout and stderr in separate threads */
      StreamCopier emuOutCopier = new StreamCopier(emuProc.getInputStream(),
                                                 System.out);
      StreamCopier emuErrCopier = new StreamCopier(emuProc.getErrorStream(),
                                                 System.err);
      Thread emuOutPrinter = new Thread(emuOutCopier);
      Thread emuErrPrinter = new Thread(emuErrCopier);

      emuOutPrinter.setDaemon(true);
      emuErrPrinter.setDaemon(true);

      emuOutPrinter.start();
      emuErrPrinter.start();

      /* Start debug proxy */
      Logger.println (parameters.launchKDP + "  " + parameters.debugMode);
      if (parameters.launchKDP && parameters.debugMode) {
        int result = runKDP(parameters);
        if (result != 0) {
          emuProc.destroy();
          close(parent);
          return result;
        }
      }

      /* Wait once until emulator connects back */
      Socket client = null;
      try {
        // 1 * 60 * 1000 = 60000 ms. A timeout or other error is ignored and the code goes on to
        // wait for exit.
        parent.setSoTimeout(1 * 60 * 1000);
        client = parent.accept();
      } catch (Exception ex) {
        // ignore
      }

      // waitFor is retried after an interrupt, and the emulator's connection and the parent socket
      // are closed only after the process has exited.
      while (true) {
        try {
          int exit = emuProc.waitFor();

          close(client);
          parent.close();

          return exit;
        } catch (InterruptedException iex) {
          // ignore
        }
      }
    } catch (Exception ex) {
      System.err.println("Emulator: Could not run emulator: " + ex);
      close(parent);
      return 1;
    }
  }

  /** Closes a stream or socket, if there is one; an error means it is closed already. */
  private static void close(Closeable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (IOException e) {
      // already closed
    }
  }

  /**
   * Form command line to be passed to emulator
   *
   */

  protected StringVector formEmulatorCommand(
      InvocationParameters parameters) {

    // Returning null makes runEmulator stop with exit code 2.
    return null;

  }

  /**
   * Print help text.
   */

  protected void usage() {
    /* Must be implemented by the toolkit-specific subclass */
  }

  /**
   * Print version of emulator.
   */

  protected void version() {
    /* Must be implemented by the toolkit-specific subclass */
  }

  /**
   * Perform some emulator-specific clean-up operations before exiting run(...).
   */

  protected void doCleanup() {
    /* May be overridden by the toolkit-specific subclass */
  }

  /**
   * null means no checks, and it is passed as is to performChecks.
   */
  protected List getJADJARChecks() {
    // no checks by default
    return null;
  }

}
