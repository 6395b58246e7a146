package mellevex.taskd;

import mellevex.util.DrWatson;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * The template of every task script. A task is a class name with its arguments; the script parses
 * the arguments into Properties and runs them. runCommand returns 0 when done, &gt;0 to be retried
 * after getRetrySec seconds, &lt;0 for a final failure. Tasks sharing a "Batch." resource run one
 * after another on one thread between batchOpen and batchClose.
 */
public abstract class IMScript {

  /** The longest wait between two tries, in seconds. */
  private static final int MAX_RETRY_SEC = 300;

  /**
   * Splits a console line into tokens; a double-quoted value is one token without the quotes.
   * Returns null for an unclosed quote or a line of fewer than two tokens.
   */
  public static Vector<String> parseCommandLine(String line) {
    Vector<String> v = new Vector<String>();
    StringBuilder token = null;
    boolean quoted = false;
    for (char c : line.toCharArray()) {
      if (c == '"') {
        quoted = !quoted;
        if (token == null) {
          token = new StringBuilder();
        }
      } else if (Character.isWhitespace(c) && !quoted) {
        if (token != null) {
          v.add(token.toString());
          token = null;
        }
      } else {
        if (token == null) {
          token = new StringBuilder();
        }
        token.append(c);
      }
    }
    if (token != null) {
      v.add(token.toString());
    }
    return quoted || v.size() < 2 ? null : v;
  }

  /**
   * Runs the task once, between batchOpen and batchClose, in the job given (a new job when jobID is
   * null). An invalid command line is a final failure (-3).
   */
  public int run(String[] args, int tryCount, String jobID, String subJobID) {
    Properties props = new Properties();
    if (!parseArguments(args, props)) {
      return -3;
    }
    int code = batchOpen(props, 0);
    if (code == 0) {
      code = runCommand(props, tryCount, jobID == null ? new IMScriptContext() : new IMScriptContext(jobID, subJobID));
      batchClose(props, code);
    }
    return code;
  }

  /** Writes the task's print string; an invalid command line answers -3, as run does. */
  public int print(BufferedWriter os, String[] args) throws IOException {
    Properties props = new Properties();
    if (!parseArguments(args, props)) {
      return -3;
    }
    os.write(toPrintString(props) + "\n");
    return 0;
  }

  /** Releases what the task holds; an invalid command line answers -3, as run does. */
  public int cleanup(String[] args) {
    Properties props = new Properties();
    if (!parseArguments(args, props)) {
      return -3;
    }
    cleanup(props);
    return 0;
  }

  public DrWatson getWatsonMessage(String[] args, int tryCount, int code) {
    Properties props = new Properties();
    parseArguments(args, props);
    return getWatsonMessage(props, tryCount, code);
  }

  /** Seconds until the next try: 1, 2, 4, ... doubling with each try, at most MAX_RETRY_SEC. */
  public int getRetrySec(int tryCount) {
    return Math.min(1 << Math.min(Math.max(tryCount, 0), 9), MAX_RETRY_SEC);
  }

  protected abstract boolean parseArguments(String[] args, Properties props);

  protected abstract int runCommand(Properties props, int retriesSoFar, IMScriptContext context);

  /** The resources the task holds while it runs; no two running tasks hold the same one. */
  protected abstract List<String> getResources(Properties props);

  /** Releases what the task holds; called when it is done or has finally failed. */
  protected void cleanup(Properties props) {
  }

  protected String toPrintString(Properties props) {
    return getDisplayName(props) + " " + props;
  }

  /** A final failure is reported once; nothing else is. */
  protected DrWatson getWatsonMessage(Properties props, int tryCount, int errorCode) {
    if (errorCode >= 0) {
      return null;
    }
    return new DrWatson(getClass().getName() + "." + props + ".failed", 1, 0, "FAILED: " + toPrintString(props));
  }

  protected String getDisplayName(Properties props) {
    return getClass().getName();
  }

  protected String getProperty(String key, Properties props) {
    return props.getProperty(key);
  }

  /** Opens a batch on this thread: 0 go on, 1 try again later, -1 final failure. */
  protected int batchOpen(Properties props, int code) {
    return 0;
  }

  /** Closes the batch batchOpen opened on this thread; code is the last task's result. */
  protected boolean batchClose(Properties props, int code) {
    return true;
  }
}
