/*
 * Binds a server socket to the loopback address and hands each accepted connection to a
 * TaskSession on its own new thread. While the port is taken, binding is retried with growing
 * waits. Once bound, the accept loop never returns.
 */
package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** The Listener accepts local connections and hands each one to a
  * TaskSession, which reads and processes the control commands.
*/
public class TaskdListener implements Runnable {
  
  int m_port;
  int m_backLog = 10;
  volatile ServerSocket m_serverSocket = null;

  public TaskdListener() {
    m_port = 5555;

    try {
      // The port defaults to 5555, and an unset or non-numeric JAVA_SERVER_PORT leaves that
      // default.
      m_port = Integer.parseInt(IMEnvBase.getEnv("JAVA_SERVER_PORT"));

    } catch(Throwable t) {
    }

    m_backLog = 10;
  }

  public void run(){

    Helper.DEBUG("Taskd Listener v1.0 started");
    Helper.DEBUG("Port: " + m_port);
    Helper.DEBUG("Max Backlog: " + m_backLog);

    int retries = 0;

    while(m_serverSocket == null) {
      try {
        m_serverSocket = new ServerSocket(m_port, m_backLog, InetAddress.getByName("localhost"));
        // accept then returns every 150 ms with a SocketTimeoutException, which the loop ignores.
        m_serverSocket.setSoTimeout(150);

      } catch (BindException e) {
        System.err.println("Cannot bind:" + e);
        // Failures 1 to 10 wait 5 * 2^n ms (10 ms up to 5120 ms), and failures 11 to 299 wait one
        // second each. The 300th failure gives up and leaves the listener unbound, as does any
        // other IOException at once.
        if(retries++ < 10) {
          int sleepTime = 5;
          for(int i=retries; i > 0; i--)
            sleepTime *= 2;    // 5 * 2^retries: 10, 20, 40, 80, ...
          System.err.println("Retry binding after " + sleepTime + " msecs");
          try {
            Thread.sleep(sleepTime);
          } catch(InterruptedException ie) {

          }
        } else if(retries < 300) {
          System.err.println("Retry binding after 1000 msecs");
          try {
            Thread.sleep(1000);
          } catch(InterruptedException ie) {
          }
        } else {
          System.err.println("Cannot bind for " + retries + " time. Exiting");
          return;
        }
      } catch (IOException e) {
        System.err.println("Cannot create socket:" + e);
        return;
      }
    }

    Socket socket;

    for (;;) {
      try {
        socket = m_serverSocket.accept();
        TaskSession s = new TaskSession(socket);
        new Thread(s).start();
        s = null;
        socket = null;
      } catch (SocketTimeoutException ex ) {

      } catch (Throwable e) {
        // Any other error is logged and accepting continues.
        Helper.defaultCatch(e);
      }
    }

  }

  @Override
  protected void finalize() {
    Helper.DEBUG("Taskd Listener has been stopped");
    if(m_serverSocket != null) {
      try {
        m_serverSocket.close();
      } catch(IOException ioe) {
        Helper.defaultCatch(ioe);
      }
    }
    System.gc();
    Helper.DEBUG("Taskd Listener shutdown (2)");
  }
}
