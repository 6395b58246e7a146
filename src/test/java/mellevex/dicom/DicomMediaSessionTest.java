/*
 * Tests media sessions, which are directories under MEDIA_TEMP_DIR. Two child web servers run as
 * separate processes, and a third child is configured at a port that no process serves. The hub
 * tree is written into CONF, with this process as P, before the children start, and all child
 * processes are destroyed after the tests. Sessions are made as plain directories of files, so the
 * tests check how listing, limit checks, progress, logs, results and deletion read those files and
 * reach the child hubs.
 */
package mellevex.dicom;

import static mellevex.http.RMISubstituteTest.configure;
import static mellevex.http.RMISubstituteTest.freePort;
import static mellevex.http.RMISubstituteTest.startHub;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * This test is hub P at 127.0.0.1; its children C (127.0.0.2) and D (127.0.0.3) are web servers
 * started as bin/webserver starts them, and its child Z does not answer. Sessions are made by hand.
 */
class DicomMediaSessionTest {

	@TempDir
	static Path var;
	static List<Process> hubs = new ArrayList<Process>();

	@BeforeAll
	static void startHubs() throws Exception {
		int portC = freePort();
		int portD = freePort();
		// Z gets a free port but no process, so every call to it fails; each hub has its own
		// loopback address.
		String tree = "P.url=http://127.0.0.1:" + freePort() + "\nC.url=http://127.0.0.2:" + portC + "\nC.parent=P\nD.url=http://127.0.0.3:"
				+ portD + "\nD.parent=P\nZ.url=http://127.0.0.4:" + freePort() + "\nZ.parent=P\n";
		configure(IMEnvBase.getEnv("CONF"), "P", tree);
		hubs.add(startHub(var.resolve("C"), "C", "127.0.0.2", portC, tree));
		hubs.add(startHub(var.resolve("D"), "D", "127.0.0.3", portD, tree));
	}

	@AfterAll
	static void stopHubs() {
		hubs.forEach(Process::destroy);
	}

	/** The session directory id under mediaDir, with files given as name, content pairs. */
	static File session(File mediaDir, String id, String... files) throws IOException {
		// Session directories are MEDIA_SESSION_PREFIX plus the id; the "other" directory below
		// lacks the prefix and must not be listed.
		File dir = new File(mediaDir, DicomMediaSession.MEDIA_SESSION_PREFIX + id);
		dir.mkdirs();
		// files holds name, content pairs, so an odd count makes files[i + 1] throw; parents are
		// created so names like content/cdimage.iso work.
		for (int i = 0; i < files.length; i += 2) {
			new File(dir, files[i]).getParentFile().mkdirs();
			Files.writeString(new File(dir, files[i]).toPath(), files[i + 1]);
		}
		return dir;
	}

	static File session(String id, String... files) throws IOException {
		return session(DicomMediaSession.MEDIA_TEMP_DIR, id, files);
	}

	static File hubSession(String hub, String id, String... files) throws IOException {
		// A child hub's sessions lie under its own var directory, at tmp/mediasession.
		return session(var.resolve(hub + "/tmp/mediasession").toFile(), id, files);
	}

	static void assertLimit(MCSLimit limit, int value, String cdburnConf) throws IOException {
		// cdburn.conf is rewritten for each check, so only the keys given there apply.
		Files.writeString(Path.of(IMEnvBase.getEnv("CONF"), "cdburn.conf"), cdburnConf);
		MCSResult result = DicomMediaSession.checkLimits();
		assertEquals(limit + " " + value, result.m_limit + " " + result.m_value);
	}

	@Test
	void sessionsAreListedAndCheckedAgainstTheLimitsOfCdburnConf() throws Exception {
		// The directory is emptied so only the sessions made here are counted.
		Helper.removeDirectoryRecursively(DicomMediaSession.MEDIA_TEMP_DIR.getPath());
		session("running", "session.log", "");
		File done = session("done", "session.log", "", "cdimage.done", "DONE", "content/cdimage.iso", "");
		try (RandomAccessFile iso = new RandomAccessFile(new File(done, "content/cdimage.iso"), "rw")) {
			// With this file in place the test expects the space limit to trip at maxspace=2 and
			// not at 3.
			iso.setLength(2000000);
		}
		session("nolog");
		new File(DicomMediaSession.MEDIA_TEMP_DIR, "other").mkdirs();
		assertEquals(List.of("done", "nolog", "running"), DicomMediaSession.getSessions().stream().map(DicomMediaSession::getId).sorted().toList());

		// Three sessions reach maxburn=3; with maxburn raised, maxinprocess=1 is reached by the
		// one session expected to be running.
		assertLimit(MCSLimit.COUNT, 3, "maxburn=3\n");
		assertLimit(MCSLimit.RUNNING, 1, "maxburn=4\nmaxinprocess=1\n");
		assertLimit(MCSLimit.SPACE, 2, "maxspace=2\n");
		assertLimit(MCSLimit.NONE, 0, "maxspace=3\n");
	}

	static void assertProgress(double[] expected, String id, String sessionLog, String... files) throws IOException {
		// Every session here declares 2 studies and 9 objects in sessionparams.
		session(id, "sessionparams", "StudyCount=2\nObjectCount=9\n", "session.log", sessionLog);
		// The phase files are added in a second call, so each session also has sessionparams and
		// session.log.
		session(id, files);
		ProgressInfo p = new DicomMediaSession(id).calcProgress();
		assertArrayEquals(expected, new double[] { p.m_collectTotal, p.m_collectDone, p.m_mediaTotal, p.m_mediaDone }, id);
	}

	@Test
	void progressFollowsThePhaseInSessionLog() throws Exception {
		// While collecting, the three Preparing File lines count as 3 done.
		assertProgress(new double[] { 10, 3, 0, 0 }, "collecting", "",
				"collect.log", "Start preparing study: 1\nPreparing File: a\nPreparing File: b\nPreparing File: c\n");
		// D is done (counted from collectInfo), C reports its collect.log, Z does not answer.
		hubSession("C", "hubs", "collect.log", "Start preparing study: 1\nPreparing File: a\nPreparing File: b\n");
		// 4 from study_s1 of D plus the 2 files C reports gives 6 done.
		assertProgress(new double[] { 10, 6, 0, 0 }, "hubs", "", "collectFrom_D.done", "",
				"collectInfo", "hubs=C;D;Z\nhub_numstudies_D=1\nhub_studlist_D=s1\nstudy_s1=4\n");
		// Once a media phase starts, collection reads 100 of 100; the DICOMDIR phase gives a fixed
		// media total with one step done.
		assertProgress(new double[] { 100, 100, 100000, 1 }, "dicomdir", "Creating DICOMDIR\n");
		// In the ZIP phase each "adding:" line counts as one step done.
		assertProgress(new double[] { 100, 100, 13, 2 }, "zip", "Creating ZIP file\n  adding: a\n  adding: b\n");
		// The ISO phase keeps the integer part of the percentage, so 45.20 gives 45 of 100.
		assertProgress(new double[] { 100, 100, 100, 45 }, "iso", "Creating ISO file\n 45.20% done, estimate finish Mon\n");
	}

	@Test
	void theCollectLogComesFromHereOrFromEachHub() throws Exception {
		session("log", "collect.log", "Start preparing study: 1\n");
		// A session without collectInfo returns its own collect.log unchanged.
		assertEquals("Start preparing study: 1\n", DicomMediaSession.rmiGetLog(null, "log"));

		session("hublog", "collectInfo", "hubs=C;Z\n");
		hubSession("C", "hublog", "collect.log", "Preparing File: a\n");
		String log = DicomMediaSession.rmiGetLog(null, "hublog");
		// Each hub's lines are framed by header and footer lines and prefixed with the hub name; a
		// hub that does not answer gets a fixed notice.
		assertTrue(log.contains(" ===== Logs at C =====\nC: Preparing File: a\n ===== End logs at C =====\n"), log);
		assertTrue(log.contains(" ===== Logs at Z =====\n     no logs could be get from device\n"), log);
	}

	@Test
	void theResultIsReadFromCdimageDone() throws Exception {
		// Each case pairs the content of cdimage.done with the expected success and message: DONE
		// succeeds, an ERROR: line fails with the text after the prefix, anything else fails with
		// no message.
		String[][] cases = { { "DONE\n", "true null" }, { "ERROR: disk full\n", "false disk full" }, { "burning", "false null" } };
		for (String[] c : cases) {
			// The same session is rewritten in each round.
			session("result", "cdimage.done", c[0]);
			Result r = new DicomMediaSession("result").getResult();
			assertEquals(c[1], r.m_success + " " + r.m_message);
		}
	}

	@Test
	void deletingRemovesTheSessionHereAndOnItsHubs() throws Exception {
		File here = session("del", "collectInfo", "hubs=C;D\n");
		File c = hubSession("C", "del", "collect.log", "");
		File d = hubSession("D", "del", "collect.log", "");
		// Deleting also removes the session on every hub listed in collectInfo.
		assertEquals(Boolean.TRUE, DicomMediaSession.rmiDeleteSession(null, "del"));
		assertFalse(here.exists() || c.exists() || d.exists());
		// An id that steps up to the parent directory is refused with an IOException.
		assertThrows(IOException.class, () -> DicomMediaSession.rmiDeleteSession(null, "../del"));
	}

	@Test
	void deleteRunsCleanupShAndWritesTheOperatorLog() throws Exception {
		// cleanup.sh gets HOME only, so it removes the session of the site IM_VAR defaults to: $HOME/var.
		File media = DicomMediaSession.MEDIA_TEMP_DIR;
		// MEDIA_TEMP_DIR is a mutable static; it is swapped for this test and restored in finally
		// so later tests see the usual directory.
		DicomMediaSession.MEDIA_TEMP_DIR = new File(IMEnvBase.getEnv("HOME"), "var/tmp/mediasession");
		try {
			// The pid keeps the id distinct between runs that share HOME.
			String id = "t" + ProcessHandle.current().pid();
			File dir = session(id, "session.log", "20240131 143005 burning 2 studies\n");
			// The first line of session.log, after its first two fields, becomes the MESSAGE of
			// the operator log entry, which is written with the given user.
			new DicomMediaSession(id).delete("alice");
			assertFalse(dir.exists());
		} finally {
			DicomMediaSession.MEDIA_TEMP_DIR = media;
		}
		String log = Files.readString(Path.of(IMEnvBase.getEnv("LOG"), IMEnvBase.getEnv("LOG_OPER_FACILITY") + ".log"));
		assertTrue(log.contains("endcdsession OTHER USER=\"alice\" MESSAGE=\"burning 2 studies\""), log);
	}
}
