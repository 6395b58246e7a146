package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

/** Writes task files into the task daemon's directory (TASKD_DIR), where the daemon picks them up. */
public class CreateTaskFile {

  private static final AtomicLong COUNTER = new AtomicLong();

  /** Writes one task file (.rec format); 0 on success, -1 on failure. Null values are left out. */
  public static int createTaskFileNative(String priorityType, String command, String args, String scriptVersion,
      String jobID, String subJobID, String jobInfo, int relPriority) {
    IMProperties task = new IMProperties();
    String[][] fields = { { "priorityType", priorityType }, { "command", command }, { "args", args },
        { "scriptVersion", scriptVersion }, { "jobID", jobID }, { "subJobID", subJobID }, { "jobInfo", jobInfo },
        { "relPriority", "" + relPriority } };
    for (String[] field : fields) {
      if (field[1] != null) {
        task.setProperty(field[0], field[1]);
      }
    }
    File dir = new File(IMEnvBase.getEnv("TASKD_DIR"));
    dir.mkdirs();
    // Written under another name first, so that the daemon never reads half a file.
    // Names sort in the order of writing.
    String name = String.format("%d_%06d_%d", System.currentTimeMillis(), COUNTER.incrementAndGet(), ProcessHandle.current().pid());
    File tmp = new File(dir, name + ".tmp");
    task.recWrite(tmp.getPath());
    return tmp.exists() && tmp.renameTo(new File(dir, name + ".task")) ? 0 : -1;
  }

  /** A new job id, unique on this machine. */
  public static String generateJobIDNative() {
    return System.currentTimeMillis() + "-" + ProcessHandle.current().pid() + "-" + COUNTER.incrementAndGet();
  }
}
