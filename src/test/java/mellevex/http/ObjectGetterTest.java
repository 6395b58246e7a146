/*
 * Runs as hub P and starts hubs A, D and B as separate web servers that share one hub tree and one
 * database. ObjectGetter then fetches study STUDY from a hub below P into a tar.gz file. startHubs
 * writes the same study files to A and B and registers the study and its shortcut in Dcstudy, and
 * stopHubs stops the hubs and deletes those rows. get builds each request, members lists what an
 * archive holds and expected builds the names it should hold. Later tests read A's prepared
 * archive over HTTP through getObjects.jsp.
 */
package mellevex.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import mellevex.dotcom.multihub.ObjectGetter;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * This test is hub P (127.0.0.1, called by no one). Source hub A (127.0.0.2) is P's child; DB-only hub D
 * listens on 127.0.0.1 so that its child, source hub B (127.0.0.3), accepts D's calls, which leave from
 * 127.0.0.1. Q is P's parent and runs nothing. All hubs share the tree and the database.
 */
class ObjectGetterTest {

	@TempDir
	static Path tmp;
	/**
	 * nanoTime makes the study id differ from run to run, so rows another run leaves in the shared
	 * database never match.
	 */
	static final String STUDY = "1.2.8." + System.nanoTime();
	static int portA;
	static Process hubA;

	@BeforeAll
	static void startHubs() throws Exception {
		portA = RMISubstituteTest.freePort();
		int portD = RMISubstituteTest.freePort();
		int portB = RMISubstituteTest.freePort();
		// No server listens on the ports of Q and P here; Q serves only as the hub above P.
		String tree = "Q.url=http://127.0.0.5:" + RMISubstituteTest.freePort() + "\nP.url=http://127.0.0.1:"
				+ RMISubstituteTest.freePort() + "\nP.parent=Q\nA.url=http://127.0.0.2:" + portA + "\nA.parent=P\n"
				+ "D.url=http://127.0.0.1:" + portD + "\nD.parent=P\nD.dbOnly=true\nB.url=http://127.0.0.3:" + portB
				+ "\nB.parent=D\n";
		// Configures this test process itself as hub P.
		RMISubstituteTest.configure(IMEnvBase.getEnv("CONF"), "P", tree);
		for (String hub : new String[] { "A", "B" }) {
			Path study = Files.createDirectories(tmp.resolve(hub + "/data/" + STUDY));
			// The ".sc" folder is the shortcut's study folder; it holds no files and shows up only
			// in CONTENT.
			Files.createDirectories(tmp.resolve(hub + "/data/" + STUDY + ".sc"));
			for (String name : new String[] { "img1", "img2", "img3", "SRt.1", "PbD.1", ".hidden" }) {
				// Each file's content is its name plus nanoTime, repeated 20 times, so no two
				// files match and no two runs match.
				Files.writeString(study.resolve(name), (name + System.nanoTime()).repeat(20));
			}
		}
		RMISubstituteTest.hubs.add(hubA = RMISubstituteTest.startHub(tmp.resolve("A"), "A", "127.0.0.2", portA, tree));
		RMISubstituteTest.hubs.add(RMISubstituteTest.startHub(tmp.resolve("D"), "D", "127.0.0.1", portD, tree));
		RMISubstituteTest.hubs.add(RMISubstituteTest.startHub(tmp.resolve("B"), "B", "127.0.0.3", portB, tree));
		PreparedStatement s = IMEnv.getDB().prepareStatement(
				"insert into Dcstudy (STYIUID, PNAME, MODALITY, FOLDER, SRCSTUDY) values (?, 'Doe^John', 'CT', ?, ?)");
		// Two rows: the study itself with no folder, and its shortcut in folder Teaching. Both
		// name STUDY as source, so stopHubs deletes them together.
		for (String[] row : new String[][] { { STUDY, null }, { STUDY + ".sc", "Teaching" } }) {
			s.setString(1, row[0]);
			s.setString(2, row[1]);
			s.setString(3, STUDY);
			s.executeUpdate();
		}
		new IMSession("alice");
	}

	@AfterAll
	static void stopHubs() throws Exception {
		RMISubstituteTest.stopHubs();
		PreparedStatement s = IMEnv.getDB().prepareStatement("delete from Dcstudy where SRCSTUDY=?");
		s.setString(1, STUDY);
		s.executeUpdate();
	}

	/** Gets the study from the hub: everything but img2, or only the reports. */
	static File get(String session, String hub, boolean all) throws Exception {
		ObjectGetter getter = new ObjectGetter(STUDY, session, hub);
		getter.setUser("alice");
		getter.setTargetHub("P");
		getter.setAddReports(true);
		// With all false only reports are requested, so the exception for img2 changes nothing.
		getter.setAddImages(all);
		getter.setAddShortcuts(all);
		getter.addExcept("img2");
		File tarFile = tmp.resolve(session + ".tar.gz").toFile();
		getter.getObjects(tarFile);
		return tarFile;
	}

	static Set<String> members(File tarFile) throws Exception {
		// tar tzf lists one member per line, and the TreeSet makes the comparison independent of
		// order.
		return new TreeSet<String>(Arrays.asList(Helper.runCommand(new String[] { "tar", "tzf", tarFile.getPath() }, null).split("\n")));
	}

	static Set<String> expected(String hub, String... names) {
		Set<String> result = new TreeSet<String>(Set.of("CONTENT"));
		for (String name : names) {
			// tar stores absolute paths without their leading slash, so substring(1) drops it;
			// CONTENT is the extra member that describes the study folder and its shortcuts.
			result.add(tmp.resolve(hub + "/data/" + STUDY + "/" + name).toString().substring(1));
		}
		return result;
	}

	@Test
	void theChosenObjectsComeFromAChildHub() throws Exception {
		File tarFile = get("s1", "A", true);
		// img2 is left out by the exception and .hidden is left out as well, and no shortcut files
		// appear even though shortcuts were requested.
		assertEquals(expected("A", "img1", "img3", "SRt.1", "PbD.1"), members(tarFile));
		String dir = tmp.resolve("A/data/" + STUDY).toString();
		String content = Helper.runCommand(new String[] { "tar", "xzOf", tarFile.getPath(), "CONTENT" }, null);
		assertEquals("chmStudyDir=\"" + dir + "\"\nchmShortcut0_DIR=\"" + dir + ".sc\"\n"
				+ "chmShortcut0_FOLDER=\"Teaching\"\nchmNumShortcuts=\"1\"\n", content);
		// The move is logged on the source hub A, with object lines for the files sent and none
		// for img2.
		String log = Files.readString(tmp.resolve("A/log/oper.log"));
		assertTrue(log.contains("cmhmove STUDY USER=\"alice\" STUDY=\"" + STUDY + "\" PNAME=\"Doe^John\" MODALITY=\"CT\" HOST=\"P\" "
				+ "MESSAGE=\"move images [except: 1] and report(s)\""), log);
		assertTrue(log.contains("cmhmove OBJECT") && log.contains("FNAME=\"PbD.1\"") && !log.contains("FNAME=\"img2\""), log);
	}

	@Test
	void theObjectsComeThroughADbOnlyHub() throws Exception {
		// B is reached through D, which holds no data; only SRt.1 and PbD.1 come back as reports.
		assertEquals(expected("B", "SRt.1", "PbD.1"), members(get("s2", "B", false)));
	}

	@Test
	void aHubNotBelowUnknownOrASessionPreparedTwiceFails() throws Exception {
		// Q is above P and X is not in the tree at all. Neither failure uses up session s3, since
		// the first get at A still succeeds.
		assertTrue(assertThrows(IMException.class, () -> get("s3", "Q", true)).getMessage().contains("is not 'downward'"));
		assertTrue(assertThrows(IMException.class, () -> get("s3", "X", true)).getMessage().contains("no route to hub"));
		get("s3", "A", false);
		assertEquals("Could not start preparing study at A", assertThrows(IMException.class, () -> get("s3", "A", false)).getMessage());
	}

	static HttpURLConnection request(String session, String header, String value) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.2:" + portA + "/dotcom/getObjects.jsp?cSession="
				+ Helper.URLEncodeUTF8(session) + "&cSourceHub=A").openConnection();
		if (header != null) {
			c.setRequestProperty(header, value);
		}
		return c;
	}

	@Test
	void thePageHonoursRangesAndRefusesAPath() throws Exception {
		get("s4", "A", true);
		// get leaves the prepared archive in A's tmp folder under getobjects.<session>, so the
		// page's answers can be compared byte for byte.
		byte[] whole = Files.readAllBytes(tmp.resolve("A/tmp/getobjects.s4/objects.tar.gz"));
		HttpURLConnection part = request("s4", "Range", "bytes=0-99");
		assertEquals(206, part.getResponseCode());
		assertArrayEquals(Arrays.copyOf(whole, 100), part.getInputStream().readAllBytes());
		HttpURLConnection full = request("s4", null, null);
		assertEquals(200, full.getResponseCode());
		assertEquals("" + whole.length, full.getHeaderField("Content-length"));
		assertArrayEquals(whole, full.getInputStream().readAllBytes());
		// The ETag of the full answer makes a repeated request return 304.
		assertEquals(304, request("s4", "If-None-Match", full.getHeaderField("ETag")).getResponseCode());
		HttpURLConnection bad = request("../s4", null, null);
		assertEquals(400, bad.getResponseCode());
		assertEquals("true", bad.getHeaderField("IM_INTERRUPTED"));
		String stranger = ProxyTest.http("127.0.0.5", "127.0.0.2", portA, "GET", "/dotcom/getObjects.jsp?cSession=s4&cSourceHub=A", "", "");
		assertTrue(stranger.startsWith("HTTP/1.1 403") && stranger.contains("IM_INTERRUPTED: true"), stranger);
	}

	@Test
	void aDownloadBrokenOffReleasesTheFile() throws Exception {
		Path dir = Files.createDirectories(tmp.resolve("A/tmp/getobjects.s5"));
		// Writing the archive and its done marker directly lets the page serve session s5 without
		// a get; 1 << 26 bytes is 64 MiB.
		try (RandomAccessFile tar = new RandomAccessFile(dir.resolve("objects.tar.gz").toFile(), "rw")) {
			tar.setLength(1 << 26);
		}
		Files.writeString(dir.resolve("done"), "true");
		try (Socket s = new Socket("127.0.0.2", portA)) {
			s.getOutputStream().write("GET /dotcom/getObjects.jsp?cSession=s5&cSourceHub=A HTTP/1.0\r\n\r\n".getBytes());
			// Reads a single byte, then closes the socket, breaking the download off.
			s.getInputStream().read();
		}
		String[] ls = { "ls", "-l", "/proc/" + hubA.pid() + "/fd" };
		// Polls the hub process's open files under /proc every 100 ms, for at most 100 rounds (10
		// seconds), until none refers to getobjects.s5.
		for (int i = 0; i < 100 && Helper.runCommand(ls, null).contains("getobjects.s5"); i++) {
			Thread.sleep(100);
		}
		assertTrue(!Helper.runCommand(ls, null).contains("getobjects.s5"));
	}
}
