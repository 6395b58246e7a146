/*
 * Runs forwarding end to end against real processes on loopback ports picked at start: a storescp
 * accepting as PEER, one refusing every association, a dcmqrscp archive and the task daemon in its
 * own JVM. start writes the hub, archive and device settings and the three study objects, launches
 * the daemon and waits for its ping. Tests share the study, daemon and queue, drive the daemon
 * through talk, one line per connection, and poll with waitUntil.
 */
package cases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.function.BooleanSupplier;

import mellevex.dcprocessing.StudyForwarder;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The task daemon, a storescp peer and a dcmqrscp archive on loopback; a study made by dump2dcm. */
class ForwardingTest {

	/**
	 * Static so that one folder holds the dumps, the archive store, the peer's received files and
	 * the archive config for every test.
	 */
	@TempDir
	static Path tmp;
	static List<Process> processes = new java.util.ArrayList<Process>();
	static int port;
	/**
	 * The timestamp makes the study UID new on each run; statStudy appends .7 and gets a directory
	 * and a Dcstudy row with PRIORITY 10 but no objects.
	 */
	static String study = "1.2.826.0.9." + System.currentTimeMillis();
	static String statStudy = study + ".7";
	static File dir = new File(IMEnvBase.getEnv("DATA_HOME"), study);
	static File received;

	/**
	 * Binds port 0 to let the system pick a free port, then closes it so a child process can
	 * listen there.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void write(String path, String text) throws Exception {
		new File(path).getParentFile().mkdirs();
		Files.writeString(Path.of(path), text);
	}

	/**
	 * Writes a dump text with SOP class, instance UID, this study and series UID uid.1, which
	 * dump2dcm turns into dir/name; CTo.1 with study.1 gets series study.1.1.
	 */
	static void dicom(String name, String sopClass, String uid, String more) throws Exception {
		write(tmp + "/" + name + ".dump", "(0008,0016) UI [" + sopClass + "]\n(0008,0018) UI [" + uid + "]\n(0020,000d) UI ["
				+ study + "]\n(0020,000e) UI [" + uid + ".1]\n" + more);
		assertEquals(0, new ProcessBuilder("dump2dcm", tmp + "/" + name + ".dump", dir + "/" + name).start().waitFor());
	}

	/**
	 * Every device but ARCHIVE gets AE title PEER, so the four devices on peerPort all reach the
	 * one storescp started with -aet PEER and differ only in their extra settings.
	 */
	static void device(String name, int devicePort, String more) throws Exception {
		write(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + name + ".cfg", "AE_TITLE=" + (name.equals("ARCHIVE") ? name : "PEER")
				+ "\nHOST=127.0.0.1\nPORT=" + devicePort + "\n" + more);
	}

	@BeforeAll
	static void start() throws Exception {
		String conf = IMEnvBase.getEnv("CONF");
		write(conf + "/self.rec", "DeviceID=HUB\n");
		write(conf + "/dotcom.rec", "HUB.url=http://127.0.0.1:1\n");
		write(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg", "Archive=external\nExternalStore=ARCHIVE\n");
		// Starts the task queue empty; the study test later waits for this folder to be empty
		// again.
		Helper.removeDirectoryRecursively(IMEnvBase.getEnv("TASKD_DIR"));
		int peerPort = freePort();
		int archivePort = freePort();
		for (String name : new String[] { "PEER", "CDW", "APPLY", "SOPLIST" }) {
			device(name, peerPort, "CD_WRITER=" + name.equals("CDW") + "\nAPPLY_EDITS=" + name.equals("APPLY")
					+ (name.equals("SOPLIST") ? "\nSOP_CLASSES=1.2.840.10008.5.1.4.1.1.4\n" : "\n"));
		}
		// DOWN gets a port that was just freed and nothing listens on, so connecting fails; the
		// first test expects OK 1 for it.
		device("DOWN", freePort(), "");
		int refusingPort = freePort();
		device("REFUSING", refusingPort, "");
		// Refuses every association on its port; REFUSING must answer OK -1 and log Association
		// Rejected.
		processes.add(new ProcessBuilder("storescp", "--refuse", "" + refusingPort).start());
		device("ARCHIVE", archivePort, "");
		received = tmp.resolve("received").toFile();
		received.mkdirs();
		tmp.resolve("archive").toFile().mkdirs();
		write(tmp + "/qr.cfg", "NetworkTCPPort = " + archivePort + "\nMaxPDUSize = 16384\nMaxAssociations = 16\nHostTable BEGIN\n"
				+ "HostTable END\nVendorTable BEGIN\nVendorTable END\nAETable BEGIN\nARCHIVE " + tmp + "/archive RW (200, 1024mb) ANY\nAETable END\n");
		processes.add(new ProcessBuilder("storescp", "-aet", "PEER", "-od", received.getPath(), "" + peerPort).start());
		processes.add(new ProcessBuilder("dcmqrscp", "-c", tmp + "/qr.cfg").start());
		dir.mkdirs();
		dicom("CTo.1", "1.2.840.10008.5.1.4.1.1.2", study + ".1", "(0008,0060) CS [CT]\n(7fe0,0010) OW 0000\\0000\n");
		dicom("PbR.1", "1.2.840.10008.5.1.4.1.1.11.1", study + ".2", "(0032,000c) CS [HIGH]\n");
		dicom("SRt.1", "1.2.840.10008.5.1.4.1.1.88.11", study + ".3", "");
		new File(IMEnvBase.getEnv("DATA_HOME"), statStudy).mkdirs();
		try (PreparedStatement insert = IMEnv.getDB().prepareStatement("insert into Dcstudy (STYIUID, PRIORITY) values (?, 10)")) {
			insert.setString(1, statStudy);
			insert.executeUpdate();
		}
		port = freePort();
		// The daemon runs in its own JVM on the built classes, listening on the port passed in
		// JAVA_SERVER_PORT.
		ProcessBuilder pb = new ProcessBuilder("java", "-cp", "target/classes:target/lib/*", "mellevex.taskd.Taskd").inheritIO();
		pb.environment().put("JAVA_SERVER_PORT", "" + port);
		processes.add(pb.start());
		waitUntil(() -> talk("ping").equals("OK"));
	}

	@AfterAll
	static void stop() throws Exception {
		processes.forEach(Process::destroy);
		try (PreparedStatement delete = IMEnv.getDB().prepareStatement("delete from Dcstudy where STYIUID=?")) {
			delete.setString(1, statStudy);
			delete.executeUpdate();
		}
	}

	@BeforeEach
	void clearPeer() {
		for (File f : received.listFiles()) {
			f.delete();
		}
	}

	/**
	 * Any failure, such as the daemon not listening yet, yields an empty string, which waitUntil
	 * just treats as not ready.
	 */
	static String talk(String line) {
		try (Socket socket = new Socket("localhost", port)) {
			socket.getOutputStream().write((line + "\n").getBytes());
			return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		} catch (Exception e) {
			return "";
		}
	}

	/** Lets the daemon scan its queue until the condition holds. */
	static void waitUntil(BooleanSupplier condition) throws Exception {
		// Up to 200 rounds of 100 ms, about 20 seconds; each round sends checkdirs so the daemon
		// rescans its queue before the next check.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			talk("checkdirs");
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	static String forward(String options) {
		return talk("0 cases.ObjectForward -s " + study + " " + options);
	}

	static String operLog() {
		return Helper.readTextFile(IMEnvBase.getEnv("LOG") + "/" + IMEnvBase.getEnv("LOG_OPER_FACILITY") + ".log");
	}

	static boolean receivedAll(String... names) {
		return List.of(received.list()).containsAll(List.of(names));
	}

	@Test
	void oneObjectIsSentAndTheErrorPathsAnswerAsTheirCodesSay() {
		// The reply codes asserted here: OK 0 when sent or when the device is unknown or filtered
		// out, OK 1 for DOWN, OK -1 for a missing object or a refused association.
		assertEquals("OK 0", forward("-H PEER -o CTo.1 -u alice"));
		assertTrue(receivedAll("CT." + study + ".1"));
		assertTrue(operLog().contains("fwd OBJECT USER=\"alice\" STUDY=\"" + study + "\" HOST=\"PEER\" FNAME=\"CTo.1\""), operLog());
		assertEquals("OK -1", forward("-H PEER -o CTo.9"));
		assertEquals("OK 0", forward("-H NODEV -o CTo.1"));
		assertTrue(operLog().contains("HOST=\"NODEV\" MESSAGE=\"Device was not found in the devices table\""));
		assertEquals("OK 1", forward("-H DOWN -o CTo.1"));
		assertEquals("OK -1", forward("-H REFUSING -o CTo.1"));
		assertTrue(operLog().contains("Association Rejected"), operLog());
		assertEquals("OK 0", forward("-H SOPLIST -o CTo.1"));
		assertTrue(operLog().contains("HOST=\"SOPLIST\" MESSAGE=\"Not sent due to object is not in the SOP class list\""));
	}

	@Test
	void aWholeStudyIsForwardedObjectByObjectAndItsReferencesReleased() throws Exception {
		// Waits for the three objects, then for the queue folder to empty, before checking the
		// store state, the forward rule and that no forward_ reference remains.
		assertTrue(StudyForwarder.createForwardTask(null, List.of(study), "PEER", "bob", true, false));
		waitUntil(() -> receivedAll("CT." + study + ".1", "PSg." + study + ".2", "SRt." + study + ".3"));
		waitUntil(() -> new File(IMEnvBase.getEnv("TASKD_DIR")).list().length == 0);
		assertTrue(Helper.readTextFile(dir + "/.info/storestate.rec").contains("ForwardDevices=PEER"));
		assertEquals("study\n", Helper.readTextFile(dir + "/.info/fwdrules.PEER"));
		assertFalse(Helper.readTextFile(dir + "/.info/references.rec").contains("forward_"));
	}

	@Test
	void aCdWriterGetsTheStudyOpenInformationObject() throws Exception {
		assertTrue(StudyForwarder.createForwardTask(null, List.of(study), "CDW", "bob", false, true));
		// Done when two files have arrived and no SRo. file is left in .info.
		waitUntil(() -> received.list().length == 2 && !List.of(new File(dir, ".info").list()).stream().anyMatch(n -> n.startsWith("SRo.")));
		assertTrue(receivedAll("SRt." + study + ".3"));
	}

	@Test
	void anEditAppliedByThePeerResendsTheOtherObjects() throws Exception {
		assertEquals("OK 0", forward("-H APPLY -o CTo.1 -E"));
		waitUntil(() -> receivedAll("CT." + study + ".1", "PSg." + study + ".2", "SRt." + study + ".3"));
	}

	@Test
	void statStudiesAreQueuedWithTheRaisedPriority() throws Exception {
		for (String uid : new String[] { statStudy, study }) {
			Helper.removeDirectoryRecursively(IMEnvBase.getEnv("TASKD_DIR"));
			assertTrue(StudyForwarder.createForwardTask(null, List.of(uid), "NODEV", "bob", false, false));
			// The queue was emptied just above, so the only entry is the new task.
			File task = new File(IMEnvBase.getEnv("TASKD_DIR")).listFiles()[0];
			assertTrue(Helper.readTextFile(task.getPath()).contains("relPriority=10"), uid);
		}
	}

	@Test
	void theCommitmentReferenceIsReleasedOnceTheArchiveHoldsTheObject() throws Exception {
		// createReference skips the object-file check; the reference must disappear once the
		// archive holds the object.
		ReferenceCounter.createReference("OBJECTFILE", study + "/CTo.1", "commit_ARCHIVE");
		assertEquals("OK 0", forward("-H ARCHIVE -o CTo.1 -C ARCHIVE"));
		waitUntil(() -> !Helper.readTextFile(dir + "/.info/references.rec").contains("commit_ARCHIVE"));
	}
}
