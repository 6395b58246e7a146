/*
 * Starts the task daemon as a separate JVM on a free port and drives it through its socket
 * console, one connection per talk call. Every RecordingTask appends its hook events to one shared
 * temp log, and the tests poll that log to learn the order and the threads of runs, batches,
 * retries and cleanups. All tests share the daemon, the log and the task directory, so they run in
 * @Order. A long TestTask sent at start-up is answered in test 6, and test 7 stops the daemon.
 */
package mellevex.taskd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The daemon as its bin/ script starts it, a separate process on a free port, driven through its console. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TaskdTest {

  static Process daemon;
  static int port;
  /**
   * Child tasks made through IMScriptContext show up here as files; tests 2 and 5 expect the
   * directory empty once their tasks are done.
   */
  static File taskDir = new File(IMEnvBase.getEnv("TASKD_DIR"));
  static Path log;
  static CompletableFuture<List<String>> testTaskAnswer;

  @BeforeAll
  static void startDaemon() throws Exception {
    Helper.removeDirectoryRecursively(taskDir.getPath());
    taskDir.mkdirs();
    log = Files.createTempFile("taskd", ".log");
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    // The class path uses ':' separators and paths relative to the working directory; inheritIO
    // puts the daemon's output into the test output.
    ProcessBuilder pb = new ProcessBuilder("java", "-cp", "target/classes:target/test-classes:target/lib/*",
        "mellevex.taskd.Taskd").inheritIO();
    pb.environment().put("JAVA_SERVER_PORT", "" + port);
    daemon = pb.start();
    // Pings every 100 ms, at most 100 times (about 10 seconds); the loop gives up without failing,
    // so a daemon that never answers shows up as errors in the first test.
    for (int i = 0; i < 100 && !"OK".equals(tryPing()); i++) {
      Thread.sleep(100);
    }
    // TestTask works for about 200 seconds; its console answer is checked by the last tests.
    testTaskAnswer = CompletableFuture.supplyAsync(() -> talk("0 mellevex.taskd.TestTask", 1));
  }

  @AfterAll
  static void killDaemon() throws Exception {
    daemon.destroy();
    daemon.waitFor();
  }

  /**
   * talk wraps every failure in a RuntimeException, so a refused connection yields null here,
   * which test 7 uses to see the daemon gone.
   */
  static String tryPing() {
    try {
      return talk("ping", 1).get(0);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** Sends the lines on one connection and reads the number of answer lines given. */
  static List<String> talk(String lines, int answers) {
    try (Socket socket = new Socket("localhost", port)) {
      Writer out = new OutputStreamWriter(socket.getOutputStream());
      out.write(lines + "\n");
      out.flush();
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      List<String> got = new ArrayList<String>();
      // At end of stream readLine gives null, which is added like any other line until the count
      // is reached.
      while (got.size() < answers) {
        got.add(in.readLine());
      }
      return got;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The five words after the class name are RecordingTask's name, log, sleep, codes and resources,
   * with the log path quoted: task("p", 0, "0", "System") gives 'mellevex.taskd.RecordingTask p
   * "<log>" 0 0 System'.
   */
  static String task(String name, long sleep, String codes, String resources) {
    return "mellevex.taskd.RecordingTask " + name + " \"" + log + "\" " + sleep + " " + codes + " " + resources;
  }

  /** Waits until the log holds the line, then returns all events. */
  static List<String> waitFor(String line) throws Exception {
    for (int i = 0; i < 300; i++) {
      List<String> events = Files.readAllLines(log);
      // The trailing space makes the name match exactly: 'cleanup c' matches 'cleanup c …' but not
      // 'cleanup child …'.
      if (events.stream().anyMatch(e -> e.startsWith(line + " "))) {
        return events;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("Not in the log: " + line + "\n" + Files.readString(log));
  }

  static String threadOf(List<String> events, String event) {
    return events.stream().filter(e -> e.startsWith(event + " ")).findFirst().get().split(" ")[2];
  }

  @Test
  @Order(1)
  void consoleCommands() throws Exception {
    // Seven commands go out and eight answer lines are read, and the assertions pick answers by
    // position, so adding or reordering a command shifts every index.
    List<String> answers = talk("ping2\ninfo\ncheckdirs\n0 no.such.Script x\nprint " + task("p", 0, "0", "System")
        + "\ncleanup " + task("c", 0, "0", "System") + "\ngc", 8);
    assertEquals("OK", answers.get(0));
    assertTrue(answers.get(1).startsWith("Taskd: 0 running, 0 queued"), answers.get(1));
    assertEquals("OK", answers.get(3));
    assertEquals("OK", answers.get(4));
    assertEquals("ERROR java.lang.ClassNotFoundException: no.such.Script", answers.get(5));
    assertTrue(answers.get(6).startsWith("mellevex.taskd.RecordingTask {"), answers.get(6));
    assertEquals("OK 0", answers.get(7));
    assertEquals(List.of("OK 0", "OK"), talk("cleanup " + task("c", 0, "0", "System") + "\nping", 2));
    assertTrue(waitFor("cleanup c").size() > 0);
  }

  @Test
  @Order(2)
  void childTasksAreQueuedRunAndRemoved() throws Exception {
    // Job 42 with sub job 1_3; the file checks below expect its children to get the sub job IDs
    // 2_3_1 and 2_3_2 in creation order.
    IMScriptContext context = new IMScriptContext("42", "1_3");
    assertTrue(context.createChildTask("FORWARD_OBJECT", task("child", 0, "0", "System"), "class"));
    assertTrue(context.createChildTask("COMMITMENT_SENDER", task("commit", 0, "0", "System"), "class"));
    List<String> files = new ArrayList<String>();
    for (File f : taskDir.listFiles()) {
      files.add(Files.readString(f.toPath()));
    }
    assertTrue(files.stream().anyMatch(f -> f.contains("jobID=42\n") && f.contains("subJobID=2_3_1\n")
        && f.contains("priorityType=FORWARD_OBJECT\n")), files.toString());
    assertTrue(files.stream().anyMatch(f -> f.contains("subJobID=2_3_2\n")), files.toString());
    assertEquals("OK", talk("checkdirs", 1).get(0));
    waitFor("cleanup child");
    waitFor("cleanup commit");
    Thread.sleep(200);
    assertEquals(0, taskDir.list().length);
  }

  @Test
  @Order(3)
  void tasksWaitForHeldResourcesAndRunByPriority() throws Exception {
    // The blocker holds System for 1.5 s, and waiting for its run0 line means the tasks below are
    // all queued while System is taken, so their order comes from priority, not arrival.
    new IMScriptContext("1", null).createChildTask("FORWARD_OBJECT", task("blocker", 1500, "0", "System"), "class");
    talk("checkdirs", 1);
    waitFor("run0 blocker");
    new IMScriptContext("2", null).createChildTask("FORWARD_STUDY", task("study", 0, "0", "System"), "class");
    new IMScriptContext("3", null).createChildTask("FORWARD_OBJECT", task("object", 0, "0", "System"), "class");
    new IMScriptContext(TaskToolbox.getStatStudyRelPriority()).createChildTask("FORWARD_STUDY", task("stat", 0, "0", "System"), "class");
    // Needs only Other, which nothing holds, so its run0 is expected before 'end blocker'.
    new IMScriptContext("4", null).createChildTask("FORWARD_STUDY", task("other", 0, "0", "Other"), "class");
    new IMScriptContext(TaskToolbox.getStatStudyRelPriority()).createChildTask("FORWARD_STUDY", task("spawn", 0, "0", "Spawn"), "class", null, "info");
    String info = String.join("\n", talk("checkdirs\ninfo", 8));
    assertTrue(info.contains("RUNNING") && info.contains("System"), info);
    waitFor("cleanup spawn");
    talk("checkdirs", 1);
    // '' + turns a null file read into the text 'null', so contains cannot throw.
    String child = Files.readString(taskDir.listFiles((dir, name) -> ("" + Helper.readTextFile(dir + "/" + name)).contains(" spawned "))[0].toPath());
    assertTrue(child.contains("jobInfo=info\n") && child.contains("relPriority=10\n"), child);
    List<String> events = waitFor("cleanup study");
    List<String> runs = events.stream().filter(e -> e.startsWith("run0")).map(e -> e.split(" ")[1]).toList();
    assertTrue(events.indexOf(events.stream().filter(e -> e.startsWith("run0 other")).findFirst().get())
        < events.indexOf(events.stream().filter(e -> e.startsWith("end blocker")).findFirst().get()), events.toString());
    // Of the four tasks that waited for System, spawned runs first, ahead of stat though it was
    // queued later, then the object forward, then the study forward.
    assertEquals(List.of("spawned", "stat", "object", "study"), runs.stream().filter(r -> List.of("spawned", "stat", "object", "study").contains(r)).toList());
  }

  @Test
  @Order(4)
  void aBatchRunsOnOneThreadBetweenOpenAndClose() throws Exception {
    IMScriptContext context = new IMScriptContext("5", null);
    for (String name : new String[] { "b1", "b2", "b3" }) {
      context.createChildTask("FORWARD_OBJECT", task(name, 100, "0", "Batch.ForwardTo_peer,System.NET.Devices:peer.DICOM"), "class");
    }
    talk("checkdirs", 1);
    List<String> events = waitFor("close b3");
    List<String> batch = events.stream().filter(e -> e.matches("(open|close|run0) b\\d .*")).toList();
    // One open and one close surround the three runs, because RecordingTask logs them from
    // batchOpen and batchClose, not per try.
    assertEquals(List.of("open", "run0", "run0", "run0", "close"), batch.stream().map(e -> e.split(" ")[0]).toList(), events.toString());
    assertEquals(1, batch.stream().map(e -> e.split(" ")[2]).distinct().count(), batch.toString());
  }

  @Test
  @Order(5)
  void retriesThenFinalFailureWithItsAlert() throws Exception {
    IMScriptContext context = new IMScriptContext("6", null);
    // With codes 1,1,0, tries 0 and 1 return 1 and try 2 returns 0, so a third try must run and
    // then succeed.
    context.createChildTask("FORWARD_OBJECT", task("retry", 0, "1,1,0", "System"), "class");
    // Code -1 is expected to end the task at once: no run1 line, and a FAILED alert in the
    // DRWATSON_ERROR_FILE.
    context.createChildTask("FORWARD_OBJECT", task("fail", 0, "-1", "Other"), "class");
    talk("checkdirs", 1);
    List<String> events = waitFor("cleanup retry");
    // threadOf throws when no 'run2 retry' line exists, so this checks that the third try ran.
    assertTrue(events.contains("run2 retry " + threadOf(events, "run2 retry")));
    assertEquals(1, events.stream().filter(e -> e.startsWith("cleanup retry")).count());
    events = waitFor("cleanup fail");
    assertFalse(events.stream().anyMatch(e -> e.startsWith("run1 fail")));
    assertTrue(Helper.readTextFile(IMEnvBase.getEnv("DRWATSON_ERROR_FILE")).contains("FAILED: mellevex.taskd.RecordingTask"));
    Thread.sleep(200);
    assertEquals(0, taskDir.list().length);
  }

  @Test
  @Order(6)
  void testTaskRunsFromTheConsoleAndAsksForARetry() throws Exception {
    assertEquals(List.of("OK 1"), testTaskAnswer.get(400, TimeUnit.SECONDS));
  }

  @Test
  @Order(7)
  void killStopsTheDaemonAfterItsRunningTask() throws Exception {
    new IMScriptContext("7", null).createChildTask("FORWARD_OBJECT", task("last", 1500, "0", "System"), "class");
    talk("checkdirs", 1);
    waitFor("run0 last");
    // Only the answer to kill is read; the checkdirs behind it goes out on the same connection.
    assertEquals("OK Stopping", talk("kill\ncheckdirs", 1).get(0));
    assertTrue(daemon.waitFor(10, TimeUnit.SECONDS));
    // This line is read after the process has exited, so the running task finished before the
    // daemon stopped.
    assertTrue(Files.readAllLines(log).stream().anyMatch(e -> e.startsWith("cleanup last")));
    assertNull(tryPing());
  }
}
