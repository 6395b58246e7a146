package mellevex.taskd;

import mellevex.util.IMProperties;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/** One queued task: a task file of the daemon's directory with its parsed script and arguments. */
class TaskObject {

  /** Priority types in the order they run at equal relative priority; other types run after them. */
  private static final List<String> PRIORITY_TYPES = Arrays.asList("COMMITMENT_SENDER", "FORWARD_OBJECT", "FORWARD_STUDY");

  final File m_file;
  final IMProperties m_rec = new IMProperties();
  final long m_seq;
  final int m_relPriority;
  final int m_typeRank;
  final IMScript m_script;
  final Properties m_props = new Properties();
  final List<String> m_resources;
  int m_tryCount;
  long m_notBefore;

  /** Reads the task file; throws when its script cannot be loaded or its arguments are invalid. */
  TaskObject(File file, long seq) throws Exception {
    m_file = file;
    m_seq = seq;
    m_rec.recRead(file.getPath());
    m_relPriority = Integer.parseInt(m_rec.getProperty("relPriority", "0"));
    int rank = PRIORITY_TYPES.indexOf(m_rec.getProperty("priorityType"));
    m_typeRank = rank < 0 ? PRIORITY_TYPES.size() : rank;
    m_tryCount = Integer.parseInt(m_rec.getProperty("tryCount", "0"));
    m_notBefore = Long.parseLong(m_rec.getProperty("notBefore", "0"));
    // Parsed as a console line "<try> <class> <args>" is.
    Vector<String> command = IMScript.parseCommandLine("0 " + m_rec.getProperty("command"));
    if (command == null) {
      throw new IllegalArgumentException("Cannot parse the command " + m_rec.getProperty("command"));
    }
    m_script = Taskd.getScript(command.get(1));
    if (!m_script.parseArguments(command.subList(2, command.size()).toArray(new String[0]), m_props)) {
      throw new IllegalArgumentException("Invalid arguments: " + m_rec.getProperty("command"));
    }
    m_resources = m_script.getResources(m_props);
  }

  String getJobID() {
    return m_rec.getProperty("jobID");
  }

  /** Higher relative priority first, then the priority type, then the order of arrival. */
  int compareByPriority(TaskObject other) {
    if (m_relPriority != other.m_relPriority) {
      return m_relPriority > other.m_relPriority ? -1 : 1;
    }
    if (m_typeRank != other.m_typeRank) {
      return m_typeRank < other.m_typeRank ? -1 : 1;
    }
    return Long.compare(m_seq, other.m_seq);
  }

  boolean equalsByPriority(TaskObject other) {
    return compareByPriority(other) == 0;
  }

  /** Schedules the next try after a retry result, in the file too, so that a restarted daemon keeps it. */
  void retryAfter(int sec) {
    m_tryCount++;
    m_notBefore = System.currentTimeMillis() + sec * 1000L;
    m_rec.setProperty("tryCount", "" + m_tryCount);
    m_rec.setProperty("notBefore", "" + m_notBefore);
    m_rec.recWrite(m_file.getPath());
  }

  @Override
  public String toString() {
    return m_file.getName() + " [job " + getJobID() + " " + m_rec.getProperty("subJobID") + ", "
        + m_rec.getProperty("priorityType") + " " + m_relPriority + ", try " + m_tryCount + "] " + m_script.toPrintString(m_props);
  }
}
