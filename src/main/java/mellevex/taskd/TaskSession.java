/*
 * Serves one control connection line by line: each line is a command, and most get a one-line
 * reply on the same socket. Fixed words answer pings, report info, check directories or stop the
 * daemon. Any other line is parsed as a mode (a try count, "print" or "cleanup"), a script name
 * and its arguments. The named script is run, printed or cleaned up, and the result comes back as
 * "OK <seconds>" or "ERROR <message>". The session ends when the peer closes, sends exit, ping or
 * gc, or stays silent past the read timeout.
 */
package mellevex.taskd;

import mellevex.util.DrWatson;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Vector;

/** Handles one connection accepted by the TaskdListener. All control
  * commands are read and processed here, like a console.
*/
class TaskSession
implements Runnable
{
	
  Socket m_socket;
  String m_threadName;

  TaskSession(Socket socket) {
    m_socket = socket;
    m_threadName = "??";
  }
  
  @Override
  protected void finalize() {
    Helper.DEBUG("TaskSession of [" + m_threadName + "] finalized");
    if (m_socket != null) {
      try {
        m_socket.close();
      } catch (IOException ex) {
        Helper.defaultCatch(ex);
      }
    }
  }

  public void run()
  {
    try {
      Helper.DEBUG("Thread starts");
      // A client silent for 60000 ms causes a SocketTimeoutException, an IOException that ends the
      // session below. The 60 s linger lets close wait for unsent replies.
      m_socket.setSoTimeout(60000);
      m_socket.setSoLinger(true, 60);
      BufferedReader is = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
      BufferedWriter os = new BufferedWriter(new OutputStreamWriter(m_socket.getOutputStream()));
      for (;;) {
        String command = is.readLine();
        if(command == null)
          break;

        Helper.DEBUG("START command: " + command);
        // ping answers and closes the connection, while ping2 answers and keeps reading further
        // commands.
        if("ping".equals(command)) {
          Helper.DEBUG("Ping");
          os.write("OK\n");
          os.flush();
          m_socket.close();
          break;
        } else if("ping2".equals(command)) {
          Helper.DEBUG("Ping 2");
          os.write("OK\n");
          os.flush();

        } else if("info".equals(command)) {
          Helper.DEBUG("Info");
          String message = Taskd.infoCommand();
          Helper.DEBUG(message);
          os.write(message);
          os.flush();

        } else if("checkdirs".equals(command)) {
          Helper.DEBUG("checkdirs");
          if(Taskd.isStopped()) {
            os.write("OK Stopping\n");
          } else {
            Taskd.checkDirsCommand();
            os.write("OK\n");
          }
          os.flush();

        } else if("exit".equals(command)) {
          Helper.DEBUG("Exit");
          m_socket.close();
          break;

        } else if("kill".equals(command)) {
          // kill writes no reply, and the loop keeps reading commands.
          Helper.INFOLOG("TaskdListener: Kill");
          Taskd.stop();

        } else if(command.startsWith("gc")) {
          Helper.DEBUG("Call Garbage collector");
          System.gc();
          os.write("OK\n");
          os.flush();
          m_socket.close();
          break;

        } else {

          // -1 is reported when nothing ran, for example a run request that arrives while the
          // daemon is stopping.
          int sec = -1;
          String errorMsg = null;
          try {
            // Element 0 is the mode, element 1 the script name, and the rest are the script's
            // arguments. A line with fewer than two elements throws here and is answered with
            // ERROR.
            Vector<String> v = IMScript.parseCommandLine(command);
            if(v == null) {
              throw new Throwable("Error when parsing commandline.");
            }
            String com = v.get(0);
            String name = v.get(1);
            String[] args = v.subList(2,v.size()).toArray(new String[0]);

            // com should be:
            // a number or "print" or "cleanup"

            if(name == null)
              throw new Throwable("Missing scriptname.");
            
            
            int tryCount = 0;
            boolean printMode = false;
            boolean cleanupMode = false;

            if("print".equals(com)) {
              printMode = true;
            } else if("cleanup".equals(com)) {
              cleanupMode = true;
            } else {
              try {
                // A mode that is neither keyword nor number leaves tryCount at 0, and the script
                // is still run.
                tryCount = Integer.parseInt(com);
              } catch (Throwable th) {
              }
            }

            IMScript script = Taskd.getScript(name);

            if(printMode) {
              sec = script.print(os, args);
            } else if(cleanupMode) {
              sec = script.cleanup(args);
            } else {
              if(Taskd.isStopped()) {
                Helper.INFOLOG("TaskdListener: command while stopping:" + command + " Not executed.");
              } else {
                sec = script.run(args, tryCount, null, null);

                DrWatson wm =script.getWatsonMessage(args, tryCount, sec);
                if (wm != null) {
                  wm.CheckAndSend();
                }

                // Zero means the run finished, so cleanup follows. A positive value is replaced by
                // the script's retry delay, so mode "3" reports getRetrySec(3).
                if (sec == 0) {
                  script.cleanup(args);
                } else if(sec > 0) {
                  // Script could not finish. Call getRetrySec method.
                  sec = script.getRetrySec(tryCount);
                }
              }
            }

          } catch (Throwable e) {
            // Any failure, including a failed script lookup or run, is sent to the client as ERROR
            // instead of ending the session.
            errorMsg = e.toString();
            if(errorMsg == null) {
              errorMsg = "Exception caught.";
            }
          }

          Helper.DEBUG("END command: " + command);
          // finished running script.
          if(errorMsg == null) {
            os.write("OK " + sec + "\n");
          } else {
            os.write("ERROR " + errorMsg + "\n");
          }
          os.flush();
        }
      }
    } catch(IOException ioe) {
      Helper.DEBUG("IO Exception" + ioe);
    }
    Helper.DEBUG("Thread ends");
    try {
      m_socket.close();
    } catch(IOException ioe) {
      Helper.DEBUG("Error closing socket");
    }
    Helper.DEBUG("Thread really ends");
  }

}
