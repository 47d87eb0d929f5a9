/*
 * Turns the settings in an InvocationParameters object into the argument list for launching a
 * separate MIDP-1.0 / CLDC-1.0 emulator process. It also supplies the checks that a JAD/JAR pair
 * is run through, and prints fixed help and version text. formEmulatorCommand builds the arguments
 * in a fixed order: the binary, the faceplate and parent port, then the optional debug, proxy,
 * heap, trace and pass-through arguments, then the classpath, and last the JAD file name.
 * getJADJARChecks builds a new list on each call, and usage and version write their strings to
 * standard output.
 */
package com.nokia.phone.sdk;

import com.nokia.phone.sdk.util.StringVector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

class Nokia6310iEmulator extends Emulator {

    /**
     * Printed by version() with print, so the output ends after the configuration line without a
     * trailing newline.
     */
    private String versionString =
            "Profile Spec    : MIDP-1.0\n" +
            "Emulator Version: Beta 0.1\n" +
            "Configuration   : CLDC-1.0";

    /**
     * Help text printed by usage(); it ends with a newline, unlike the version text.
     */
    private String usageString =
            "\n" +
            "Usage:\n" +
            "java -classpath <path> -Demulator.home=<emulator root dir> com.nokia.phone.sdk.Emulator\n" +
            "       [options] -Xdescriptor < file>\n" +
            "\n" +
            "where:\n" +
            "\n" +
            "  -help\n" +
            "      Shows emulator help text.\n" +
            "\n" +
            "  -version\n" +
            "      Shows emulator version.\n" +
            "\n" +
            "  -http_proxy <host>:<port>\n" +
            "      Specifies an HTTP proxy to use for networking.\n" +
            "\n" +
            "  -debugger\n" +
            "      Runs the application with debugging enabled.\n" +
            "\n" +
            "  -dbg_port <port>\n" +
            "      Specifies the TCP/IP port number to be used between\n" +
            "      debugger and debug proxy. By default, the emulator\n" +
            "      assigns the first unallocated port starting from 2810.\n" +
            "\n" +
            "  -port <port>\n" +
            "      TCP/IP port number between VM and debug proxy.\n" +
            "      By default, the emulator assigns the first unallocated\n" +
            "      port starting from 2810.\n" +
            "\n" +
            "  -classpath <path>\n" +
            "      Specifies the directories and JAR files to be searched\n" +
            "      for classes. May include both library and application\n" +
            "      class directories and JAR packages.\n" +
            "\n" +
            "  -Xdescriptor < file> | -jad < file>\n" +
            "      Specifies the name of the JAD file to use for finding\n" +
            "      the JAR to execute. The option must always be supplied.\n" +
            "      JAR will be searched for using these rules:\n" +
            "      (1) If JAD contains the entry for MIDlet-Jar-URL, and\n" +
            "          (1.1) If URL is a relative file URL, look for JAR\n" +
            "                using location of JAD file as reference.\n" +
            "          (1.2) If URL is an absolute file URL, look for JAR\n" +
            "                using the absolute path.\n" +
            "      (2) If JAD does not contain the entry for MIDlet-Jar-URL,\n" +
            "          search from the classpath.\n" +
            "\n" +
            "  -ontop\n" +
            "      Keeps the emulator window always on top.\n" +
            "\n" +
            "  -heapsize <size in bytes>\n" +
            "      Specifies the Java heap size for the emulator.\n" +
            "\n" +
            "  Tracing options:\n" +
            "  -tracememoryallocation\n" +
            "  -tracegarbagecollection\n" +
            "  -tracegarbagecollectionverbose\n" +
            "  -traceclassloading\n" +
            "  -traceclassloadingverbose\n" +
            "  -traceverifier\n" +
            "  -tracestackmaps\n" +
            "  -tracebytecodes\n" +
            "  -tracemethodcalls\n" +
            "  -tracemethodcallsverbose\n" +
            "  -tracestackchunks\n" +
            "  -traceframes\n" +
            "  -traceexceptions\n" +
            "  -traceevents\n" +
            "  -tracemonitors\n" +
            "  -tracethreading\n" +
            "  -tracenetworking\n";

    /**
     * The binary must stay the first element, and the JAD name the last one. Each later block
     * appends only when its parameter is set, so the result can be as short as five elements plus
     * the classpath.
     */
    protected StringVector formEmulatorCommand( InvocationParameters par ) {

        StringVector command = new StringVector();
        // The faceplate name is fixed for this subclass, and the parent port is passed as a
        // decimal string.
        command.add( par.getEmulatorBinary() );
        command.add( "-faceplate" );
        command.add( "6310i.faceplate" );
        command.add( "-parent_port" );
        command.add( Integer.toString( par.getParentPort() ) );

        // The debug switch and the KVM port travel together, so -port is never emitted without
        // -debugger.
        if( par.getDebugMode() ) {
            command.add( "-debugger" );
            command.add( "-port" );
            command.add( Integer.toString( par.getKvmPort() ) );
        }

        // The proxy is sent only when a host is set, and the port is joined after a colon; host
        // "proxy" with port 8080 gives "proxy:8080".
        if( par.getProxyHost() != null ) {
            command.add( "-http_proxy" );
            command.add( par.getProxyHost() + ":" + par.getProxyPort() );
        }

        // A heap size of zero or less leaves the option out, so the emulator keeps its own
        // default.
        if( par.getHeapSize() > 0 ) {
            command.add( "-heapsize" );
            command.add( Integer.toString( par.getHeapSize() ) );
        }

        // Each flag is tested on its own, so any mix can be sent, and the emulator always sees
        // them in the order of these lines.
        if( par.getTraceCalls() )           command.add( "-tracemethods" );
        if( par.getTraceNetworking() )      command.add( "-tracenetworking" );
        if( par.getTraceGcVerbose() )       command.add( "-tracegcverbose" );
        if( par.getTraceExceptions() )      command.add( "-traceexceptions" );
        if( par.getTraceStackchunks() )     command.add( "-tracestackchunks" );
        if( par.getTraceFrames() )          command.add( "-traceframes" );
        if( par.getTraceClassVerbose() )    command.add( "-traceclassloadingverbose" );
        if( par.getTraceEvents() )          command.add( "-traceevents" );
        if( par.getTraceAllocation() )      command.add( "-traceallocation" );
        if( par.getTraceStackmaps() )       command.add( "-tracestackmaps" );
        if( par.getTraceClass() )           command.add( "-traceclassloading" );
        if( par.getTraceAll() )             command.add( "-traceall" );
        if( par.getTraceVerifier() )        command.add( "-traceverifier" );
        if( par.getTraceMonitors() )        command.add( "-tracemonitors" );
        if( par.getTraceGc() )              command.add( "-tracegc" );
        if( par.getTraceCallsVerbose() )    command.add( "-tracemethodsverbose" );
        if( par.getTraceThreading() )       command.add( "-tracethreading" );
        if( par.getTraceBytecodes() )       command.add( "-tracebytecodes" );

        // Extra arguments are passed through in order, except any that start with "-D" or "-d".
        // For example, "-Dx=1" is dropped and "-ontop" is kept, and "-debugger" or "-dbg_port"
        // given here are dropped too. Each element is cast to String, so a non-String element
        // throws ClassCastException.
        if( par.getOtherParams().size() > 0 ) {
            Vector v = par.getOtherParams();
            int size = par.getOtherParams().size();
            for (int i = 0; i < size; i++ ) {
                String value = (String)v.elementAt(i);
                if( !value.startsWith("-D") && !value.startsWith("-d") )
                    command.add( value );
            }
        }

        // The API classes come first, then the user classpath, then the JAR, joined with the
        // platform separator. On Unix, "api.zip", "classes" and "app.jar" give
        // "api.zip:classes:app.jar".
        String classPath = par.getApiClassPath();

        if (par.getClassPath() != null && !par.getClassPath().equals("")) {
            classPath = classPath.concat(File.pathSeparator+par.getClassPath());
        }
        if (par.getJarFileName() != null && !par.getJarFileName().equals("")) {
            classPath = classPath.concat(File.pathSeparator+par.getJarFileName());
        }
        // -classpath is emitted only when the joined path is non-empty, and the path goes right
        // after the flag.
        if (classPath != null && !classPath.equals("")) {
            command.add("-classpath");
            command.add(classPath);
        }
        // The JAD name is the single trailing positional argument. Only null is skipped, so an
        // empty name is still appended.
        if (par.getJadFileName() != null) {
            command.add(par.getJadFileName());
        }
        return command;
     }

    /**
     * Builds a new list for each caller, in the order the checks are added. Both size checks use
     * the same limit of 32200, and the three attribute checks cover name, vendor and version. The
     * version check is given an extra false argument that the other two lack.
     */
    protected List getJADJARChecks() {
        String[] profiles = { null, "MIDP-1.0" };
        String[] configurations = { null, "CLDC-1.0" };
        ArrayList preverifyChecks = new ArrayList(5);
        preverifyChecks.add(new JARSizeCheck( 32200L ) );
        preverifyChecks.add(new DataSizeCheck( 32200L ) );
        preverifyChecks.add(new JADandJARattribute( "MIDlet-Name" ) );
        preverifyChecks.add(new JADandJARattribute( "MIDlet-Vendor" ) );
        preverifyChecks.add(new JADandJARattribute( "MIDlet-Version", false ) );
        // The accepted values for profile and configuration each hold null next to the one version
        // this emulator supports.
        preverifyChecks.add(new JARattributeOneOf("MicroEdition-Profile", profiles ) );
        preverifyChecks.add( new JARattributeOneOf("MicroEdition-Configuration", configurations ) );
        return preverifyChecks;
    }


    /** Shows emulator usage message.
     */
    protected void usage() {
        // print adds no line break of its own; the help text supplies its own trailing newline.
        System.out.print(usageString);
    }


    /** Prints out the version string.
     */
    protected void version() {
        // Nothing follows the version text, so any later output starts on the same line.
        System.out.print(versionString);
    }
    
    
}
