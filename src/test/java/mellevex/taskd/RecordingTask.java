package mellevex.taskd;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A task for the daemon tests: "name log sleepMsec codes resources". Each try sleeps, then returns
 * the code for its try count (the last code repeats); every hook appends "event name thread" to log.
 * The task "spawn" queues the task "spawned" in its job.
 */
public class RecordingTask extends IMScript {

  private static final String[] KEYS = { "name", "log", "sleep", "codes", "resources" };

  @Override
  protected boolean parseArguments(String[] args, Properties props) {
    for (int i = 0; i < args.length && i < KEYS.length; i++) {
      props.setProperty(KEYS[i], args[i]);
    }
    return args.length == KEYS.length;
  }

  static synchronized void record(Properties props, String event) {
    try (FileWriter out = new FileWriter(props.getProperty("log"), true)) {
      out.write(event + " " + props.getProperty("name") + " " + Thread.currentThread().getName() + "\n");
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected int runCommand(Properties props, int retriesSoFar, IMScriptContext context) {
    record(props, "run" + retriesSoFar);
    if (props.getProperty("name").equals("spawn")) {
      context.createChildTask("FORWARD_OBJECT", "mellevex.taskd.RecordingTask spawned \"" + props.getProperty("log") + "\" 0 0 System");
    }
    try {
      Thread.sleep(Long.parseLong(props.getProperty("sleep")));
    } catch (InterruptedException e) {
      return 1;
    }
    record(props, "end");
    String[] codes = props.getProperty("codes").split(",");
    return Integer.parseInt(codes[Math.min(retriesSoFar, codes.length - 1)]);
  }

  @Override
  protected List<String> getResources(Properties props) {
    return Arrays.asList(props.getProperty("resources").split(","));
  }

  @Override
  protected void cleanup(Properties props) {
    record(props, "cleanup");
  }

  @Override
  protected int batchOpen(Properties props, int code) {
    record(props, "open");
    return 0;
  }

  @Override
  protected boolean batchClose(Properties props, int code) {
    record(props, "close");
    return true;
  }
}
