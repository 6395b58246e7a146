package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.DrWatson;
import mellevex.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The task daemon. It runs the TaskdListener console on localhost:JAVA_SERVER_PORT, queues the task
 * files of TASKD_DIR by priority and runs them on its worker threads. A task runs only while no
 * other running task holds one of its resources; tasks sharing a "Batch." resource run one after
 * another on one worker thread between batchOpen and batchClose.
 */
public class Taskd {

  private static final int WORKERS = 4;
  private static final long SCAN_MSEC = 10000;

  static volatile boolean s_inTaskdVM = false;
  private static volatile boolean s_stopped = false;
  private static final Object s_lock = new Object();
  private static final ScheduledTree s_queue = new ScheduledTree();
  private static final List<TaskObject> s_running = new ArrayList<TaskObject>();
  private static final Set<String> s_held = new HashSet<String>();
  private static final Set<String> s_known = new HashSet<String>();
  private static final Map<String, IMScript> s_scripts = new ConcurrentHashMap<String, IMScript>();
  private static long s_seq = 0;

  public static void main(String[] args) throws InterruptedException {
    s_inTaskdVM = true;
    TaskdListener console = new TaskdListener();
    Thread listener = new Thread(console, "TaskdListener");
    listener.setDaemon(true);
    listener.start();
    // The queue runs only once the console is bound; a listener that gives up ends the daemon.
    while (console.m_serverSocket == null) {
      if (!listener.isAlive()) {
        System.exit(1);
      }
      Thread.sleep(100);
    }
    Thread[] workers = new Thread[WORKERS];
    for (int i = 0; i < WORKERS; i++) {
      workers[i] = new Thread(Taskd::work, "TaskdWorker" + i);
      workers[i].start();
    }
    synchronized (s_lock) {
      while (!s_stopped) {
        checkDirsCommand();
        s_lock.wait(SCAN_MSEC);
      }
    }
    for (Thread worker : workers) {
      worker.join();
    }
    Helper.INFOLOG("Taskd stopped");
    System.exit(0);
  }

  static boolean isStopped() {
    return s_stopped;
  }

  /** Begins the shutdown: running tasks end, no other task is started. */
  static void stop() {
    synchronized (s_lock) {
      s_stopped = true;
      s_lock.notifyAll();
    }
  }

  static IMScript getScript(String name) throws Exception {
    IMScript script = s_scripts.get(name);
    if (script == null) {
      script = (IMScript) Class.forName(name).getDeclaredConstructor().newInstance();
      s_scripts.put(name, script);
    }
    return script;
  }

  /** Queues the task files not known yet, in the order they were written. */
  static void checkDirsCommand() {
    File[] files = new File(IMEnvBase.getEnv("TASKD_DIR")).listFiles((dir, name) -> name.endsWith(".task"));
    if (files == null) {
      return;
    }
    Arrays.sort(files);
    synchronized (s_lock) {
      for (File file : files) {
        if (s_known.add(file.getName())) {
          try {
            s_queue.m_tree.add(new TaskObject(file, s_seq++));
          } catch (Throwable t) {
            Helper.ERRORLOG("Taskd", "Task " + file + " removed: " + t);
            file.delete();
            s_known.remove(file.getName());
          }
        }
      }
      s_lock.notifyAll();
    }
  }

  static String infoCommand() {
    StringBuilder sb = new StringBuilder();
    synchronized (s_lock) {
      sb.append("Taskd" + (s_stopped ? " stopping" : "") + ": " + s_running.size() + " running, "
          + s_queue.m_tree.size() + " queued\n");
      sb.append("Resources held: " + s_held + "\n");
      for (TaskObject task : s_running) {
        sb.append("RUNNING " + task + "\n");
      }
      for (TaskObject task : s_queue.m_tree) {
        sb.append("QUEUED " + task + "\n");
      }
    }
    return sb.append("OK\n").toString();
  }

  /** The job info of a queued or running task of the job, "" when none. */
  static String getJobInfo(String jobID) {
    TaskObject task = findJob(jobID);
    return task == null ? "" : task.m_rec.getProperty("jobInfo", "");
  }

  /** The relative priority of a queued or running task of the job, "0" when none. */
  static String getRelPriority(String jobID) {
    TaskObject task = findJob(jobID);
    return task == null ? "0" : "" + task.m_relPriority;
  }

  private static TaskObject findJob(String jobID) {
    synchronized (s_lock) {
      List<TaskObject> all = new ArrayList<TaskObject>(s_running);
      all.addAll(s_queue.m_tree);
      for (TaskObject task : all) {
        if (jobID.equals(task.getJobID())) {
          return task;
        }
      }
    }
    return null;
  }

  /** The task's "Batch." resource, or null: a task without one is a batch of its own. */
  private static String batchOf(TaskObject task) {
    for (String resource : task.m_resources) {
      if (resource.startsWith("Batch.")) {
        return resource;
      }
    }
    return null;
  }

  /**
   * The first task by priority that is due and whose resources are free; with a batch, only its
   * tasks, the batch resource itself being held by the caller. Takes the task and its resources.
   */
  private static TaskObject takeNext(String batch) {
    long now = System.currentTimeMillis();
    for (TaskObject task : s_queue.m_tree) {
      if (task.m_notBefore > now || (batch != null && !task.m_resources.contains(batch))) {
        continue;
      }
      boolean free = true;
      for (String resource : task.m_resources) {
        free &= resource.equals(batch) || !s_held.contains(resource);
      }
      if (free) {
        s_queue.m_tree.remove(task);
        s_running.add(task);
        s_held.addAll(task.m_resources);
        return task;
      }
    }
    return null;
  }

  /** A worker thread: takes a task, opens its batch, runs it and the batch's next ones, closes the batch. */
  private static void work() {
    for (;;) {
      TaskObject task;
      synchronized (s_lock) {
        while ((task = s_stopped ? null : takeNext(null)) == null) {
          if (s_stopped) {
            return;
          }
          try {
            s_lock.wait(1000);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
      String batch = batchOf(task);
      IMScript script = task.m_script;
      Properties props = task.m_props;
      int code = script.batchOpen(props, 0);
      if (code != 0) {
        finish(task, code, null);
        continue;
      }
      while (task != null) {
        code = runTask(task);
        finish(task, code, batch);
        script = task.m_script;
        props = task.m_props;
        synchronized (s_lock) {
          task = batch == null || s_stopped ? null : takeNext(batch);
        }
      }
      script.batchClose(props, code);
      synchronized (s_lock) {
        s_held.remove(batch);
        s_lock.notifyAll();
      }
    }
  }

  private static int runTask(TaskObject task) {
    try {
      return task.m_script.runCommand(task.m_props, task.m_tryCount,
          new IMScriptContext(task.getJobID(), task.m_rec.getProperty("jobInfo"), task.m_relPriority));
    } catch (Throwable t) {
      Helper.defaultCatch(t);
      return 1;
    }
  }

  /**
   * Ends one run: an alert when the script gives one; done or finally failed, cleanup and the task
   * file removed; otherwise queued again for the next try. The batch resource stays held.
   */
  private static void finish(TaskObject task, int code, String batch) {
    DrWatson alert = task.m_script.getWatsonMessage(task.m_props, task.m_tryCount, code);
    if (alert != null) {
      alert.CheckAndSend();
    }
    if (code > 0) {
      task.retryAfter(task.m_script.getRetrySec(task.m_tryCount));
    } else {
      task.m_script.cleanup(task.m_props);
      task.m_file.delete();
    }
    synchronized (s_lock) {
      s_running.remove(task);
      for (String resource : task.m_resources) {
        if (!resource.equals(batch)) {
          s_held.remove(resource);
        }
      }
      if (code > 0) {
        s_queue.m_tree.add(task);
      } else {
        s_known.remove(task.m_file.getName());
      }
      s_lock.notifyAll();
    }
  }
}
