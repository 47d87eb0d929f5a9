/*
 * Stand-in for the KVM debug proxy, an outside program: a small relay that does not translate the
 * debug protocol. It listens on the debug port (-l) and, for each debugger that connects, opens a
 * connection to the VM (-r host port) and copies the bytes both ways. -p and -classpath are taken
 * and not used.
 */
package kdp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class KVMDebugProxy {

  /** Returns once the proxy listens; the relaying goes on in threads of its own. */
  public static void main(String[] args) throws Exception {
    int localPort = 0;
    String vmHost = "localhost";
    int vmPort = 0;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-l")) {
        localPort = Integer.parseInt(args[++i]);
      } else if (args[i].equals("-r")) {
        vmHost = args[++i];
        vmPort = Integer.parseInt(args[++i]);
      } else if (args[i].equals("-classpath")) {
        i++;
      }
    }
    final ServerSocket listener = new ServerSocket(localPort);
    final String host = vmHost;
    final int port = vmPort;
    start(new Runnable() {
      public void run() {
        try {
          while (true) {
            Socket debugger = listener.accept();
            try {
              Socket vm = new Socket(host, port);
              start(relay(debugger, vm));
              start(relay(vm, debugger));
            } catch (Exception e) {
              debugger.close();
            }
          }
        } catch (Exception e) {
          // the listener is closed
        }
      }
    });
  }

  private static void start(Runnable task) {
    Thread thread = new Thread(task);
    thread.setDaemon(true);
    thread.start();
  }

  /** Copies from one socket to the other; when either side ends, both are closed. */
  private static Runnable relay(final Socket from, final Socket to) {
    return new Runnable() {
      public void run() {
        try {
          InputStream in = from.getInputStream();
          OutputStream out = to.getOutputStream();
          byte[] buffer = new byte[4096];
          int n;
          while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            out.flush();
          }
        } catch (Exception e) {
          // a side is closed
        }
        try {
          from.close();
          to.close();
        } catch (Exception e) {
          // already closed
        }
      }
    };
  }
}
