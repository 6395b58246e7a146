/*
 * Tests the multi-hub correction steps, with this process as the DB-only leader and three child
 * hubs started as processes. startHubs writes the tree into CONF, stages five study variants on
 * every hub before the hubs start, and inserts the database rows some tests need. stopHubs stops
 * the hubs and deletes those rows by the study prefix. Each test gets a fresh session with a fixed
 * sid whose output is an in-memory body, so the HTML and scripts the tool writes can be compared
 * as one string.
 */
package mellevex.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.jsp.tagext.BodyContent;

import mellevex.dotcom.multihub.CorrectionTool;
import mellevex.dotcom.multihub.ObjectData;
import mellevex.dotcom.multihub.StudyComparator;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.MessageBox;
import mellevex.util.MultipartRequest;

import org.apache.jasper.runtime.BodyContentImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * This test is the DB-only leader P (127.0.0.1); hub A (127.0.0.2) is its child, DB-only hub D
 * (127.0.0.1) too, and hub B (127.0.0.3) is D's child. Each study is staged on A and D (P's store
 * state) and on B (D's), with files on A and B.
 */
class CorrectionToolTest {

	@TempDir
	static Path tmp;
	/**
	 * The nanoTime suffix gives each run its own study UIDs; the .put, .obs, .nuke and .err
	 * variants let each test change its own copy.
	 */
	static final String S = "1.2.9." + System.nanoTime();
	static String tree;
	static IMSession session;
	static BodyContent out;

	static Path dir(String hub, String study) {
		// The leader's copy lives in DATA_HOME; every other hub keeps studies under its own data
		// directory in the temporary tree.
		return hub.equals("P") ? Path.of(IMEnvBase.getEnv("DATA_HOME"), study) : tmp.resolve(hub + "/data/" + study);
	}

	static void makeStudy(String study) throws Exception {
		// Each pair is a hub and its storestate content: P lists A and D as staged devices and D
		// lists B, while the leaves A and B get empty state.
		for (String[] hub : new String[][] { { "P", "StagedDevices=A\nStagedDevices=D\n" }, { "D", "StagedDevices=B\n" }, { "A", "" }, { "B", "" } }) {
			Files.createDirectories(dir(hub[0], study).resolve(".info"));
			Files.writeString(dir(hub[0], study).resolve(".info/storestate.rec"), hub[1]);
			// Only hubs with empty state get files, so P and D hold none; each file's content is
			// hub plus name, for example AimgA on A.
			if (hub[1].isEmpty()) {
				for (String name : new String[] { "img1", "img2", "SRt.1", "img" + hub[0] }) {
					Files.writeString(dir(hub[0], study).resolve(name), hub[0] + name);
				}
			}
		}
	}

	static String read(String hub, String study, String file) throws Exception {
		return Files.readString(dir(hub, study).resolve(file));
	}

	@BeforeAll
	static void startHubs() throws Exception {
		int portA = RMISubstituteTest.freePort(), portD = RMISubstituteTest.freePort(), portB = RMISubstituteTest.freePort();
		tree = "P.url=http://127.0.0.1:" + RMISubstituteTest.freePort() + "\nP.dbOnly=true\nA.url=http://127.0.0.2:" + portA
				+ "\nA.parent=P\nD.url=http://127.0.0.1:" + portD + "\nD.parent=P\nD.dbOnly=true\nB.url=http://127.0.0.3:" + portB + "\nB.parent=D\n";
		RMISubstituteTest.configure(IMEnvBase.getEnv("CONF"), "P", tree);
		for (String study : new String[] { S, S + ".put", S + ".obs", S + ".nuke", S + ".err" }) {
			makeStudy(study);
		}
		RMISubstituteTest.hubs.add(RMISubstituteTest.startHub(tmp.resolve("A"), "A", "127.0.0.2", portA, tree));
		// D shares the leader's address but listens on its own port.
		RMISubstituteTest.hubs.add(RMISubstituteTest.startHub(tmp.resolve("D"), "D", "127.0.0.1", portD, tree));
		RMISubstituteTest.hubs.add(RMISubstituteTest.startHub(tmp.resolve("B"), "B", "127.0.0.3", portB, tree));
		// The rows are the obs study, its shortcut .obs.sc in folder Teaching, and the nuke study;
		// SRCSTUDY is the UID without ".sc", so the shortcut points back at the obs study.
		PreparedStatement s = IMEnv.getDB().prepareStatement("insert into Dcstudy (STYIUID, PNAME, FOLDER, SRCSTUDY) values (?, 'Doe^Jane', ?, ?)");
		for (String[] row : new String[][] { { S + ".obs", null }, { S + ".obs.sc", "Teaching" }, { S + ".nuke", null } }) {
			s.setString(1, row[0]);
			s.setString(2, row[1]);
			s.setString(3, row[0].replace(".sc", ""));
			s.executeUpdate();
		}
	}

	@AfterAll
	static void stopHubs() throws Exception {
		RMISubstituteTest.stopHubs();
		IMEnv.getDB().prepareStatement("delete from Dcstudy where STYIUID like '" + S + "%'").executeUpdate();
	}

	@BeforeEach
	void newPage() {
		session = new IMSession("alice");
		session._sid = "sid1";
		// BodyContent's own flush always throws an IOException, so it is overridden to do nothing
		// and the text stays readable through getString.
		session.out = out = new BodyContentImpl(null) {
			public void flush() {
			}
		};
	}

	@Test
	void aStepWritesItsScriptAndAFailureTheBoxWithABackButton() throws Exception {
		// nextStep marks step s1. checkResult without a box writes OK to cell r1 and returns true;
		// with a box it writes FAILED, prints the box with a Back button to the given page and
		// closes the page.
		CorrectionTool.nextStep(out, "s1");
		assertTrue(CorrectionTool.checkResult(out, null, "index.jsp", "r1"));
		MessageBox box = new MessageBox("Lock error", "60%");
		box.setMessage("<H2>Oops</H2>");
		assertFalse(CorrectionTool.checkResult(out, box, "index.jsp", "r2"));
		assertEquals("<script language=\"JavaScript\">\nchangeStyleColor('s1', 'black');\n</script>\n"
				+ "<script language=\"JavaScript\">\nwriteTD('r1','<span class=FontOK>OK</span>');\n</script>\n"
				+ "<script language=\"JavaScript\">\nwriteTD('r2','<font color=red>FAILED</font>');\n</script>\n"
				+ "<TABLE class=MessageBox width=\"60%\">\n<TR><TH>Lock error</TH></TR>\n<TR><TD><H2>Oops</H2></TD></TR>\n"
				+ "<TR><TD align=center><INPUT type=button value=\"Back\" title=\"Back to the previous page\" onClick=\"location.href='index.jsp'\">"
				+ "</TD></TR>\n</TABLE>\n</CENTER></BODY></HTML>\n", out.getString());
	}

	/**
	 * Prints the box into the shared buffer and returns everything the buffer holds, including
	 * output written earlier in the test.
	 */
	static String html(MessageBox box) throws Exception {
		box.print(out);
		return out.getString();
	}

	@Test
	void theStudyIsLockedOnEveryDeviceOrTheRefusingOnesAreNamed() throws Exception {
		// Locking both devices succeeds and writes a lock record with this session's sid on B.
		assertNull(CorrectionTool.systemLock(new StudyComparator(S, new String[] { "A", "B" }), session));
		assertTrue(read("B", S, ".info/lock.rec").contains("LockID=sid1"));
		Vector<Properties> info = new Vector<Properties>();
		// Another sid asking for a lock that sid1 already holds is refused, and info names the
		// refusing device.
		assertFalse(new StudyComparator(S, new String[] { "A" }).lock("Break", "sid2", false, session, info));
		assertEquals("A", info.get(0).getProperty("DEVICE"));
		// For a study that no device holds, every device is named in the box.
		String box = html(CorrectionTool.systemLock(new StudyComparator(S + ".none", new String[] { "A", "B" }), session));
		assertTrue(box.contains("Device A could not be locked.") && box.contains("Device B could not be locked."), box);
	}

	static File getObjects(String study, String cmhSession, String hub) {
		File tarFile = tmp.resolve(cmhSession + ".tar.gz").toFile();
		// The object set holds img2, which the listing below expects to be left out; a null result
		// means success.
		assertNull(CorrectionTool.getObjectsFrom(tarFile, study, cmhSession, hub, true, true, Set.of(new ObjectData("img2")), "alice", "P"));
		return tarFile;
	}

	@Test
	void theChosenObjectsComeFromAHubOrTheErrorBox() throws Exception {
		String list = Helper.runCommand(new String[] { "tar", "tzf", getObjects(S, "g1", "B").getPath() }, null);
		// From B the archive holds the study directory with imgB and SRt.1 but not img2.
		assertTrue(list.contains(S + "/imgB\n") && list.contains("SRt.1") && !list.contains("img2"), list);
		// An unknown hub X gives an error box instead of an archive.
		String box = html(CorrectionTool.getObjectsFrom(tmp.resolve("x.tar.gz").toFile(), S, "g2", "X", true, true, null, null, null));
		assertTrue(box.contains("Get objects error") && box.contains("could not be got from device X."), box);
	}

	@Test
	void theLeaderBecomesTheOwnerOnTheHubs() throws Exception {
		// Setting P as owner writes StudyTop=P into the storestate on the leader and on every hub
		// below it.
		assertNull(CorrectionTool.setOwnerTo(session, "P", S));
		for (String hub : new String[] { "P", "A", "D", "B" }) {
			assertTrue(read(hub, S, ".info/storestate.rec").contains("StudyTop=P"), hub);
		}
		assertTrue(html(CorrectionTool.setOwnerTo(session, "P", S + ".none")).contains("Device P could not be set as the owner"));
	}

	@Test
	void theObjectsArePutThroughAHubOrTheTargetsErrorIsShown() throws Exception {
		String study = S + ".put";
		MultipartRequest mpR = new MultipartRequest();
		mpR.addParam("cStudy", study, 0);
		mpR.addParam("cSession", "p1", 0);
		// The objects come from A as a tar.gz and are put to B; B's copy then holds A's file, and
		// its put session directory gets a done marker.
		mpR.addFile("cObjects", getObjects(study, "p1", "A"));
		assertNull(CorrectionTool.putObjectsTo(out, "B", "p1", mpR));
		assertEquals("AimgA", read("B", study, "imgA"));
		assertEquals("DONE", Files.readString(tmp.resolve("B/tmp/chmput.p1/done")));

		MultipartRequest bad = new MultipartRequest();
		bad.addParam("cStudy", study, 0);
		bad.addParam("cSession", "p2", 0);
		// A plain file instead of an archive makes the put to A fail, and the box names A.
		bad.addFile("cObjects", tmp.resolve("A/data/" + study + "/img1").toFile());
		assertTrue(html(CorrectionTool.putObjectsTo(out, "A", "p2", bad)).contains("could not be put to device A."));
	}

	@Test
	void theLeafCopiesAreSetObsoleteAndTheirShortcutsRemoved() throws Exception {
		String study = S + ".obs";
		// The shortcut directory on A belongs to the row inserted in startHubs; the test expects
		// that row to be removed.
		Files.createDirectories(dir("A", study + ".sc"));
		getObjects(study, "o1", "A");
		// Only A, the hub in the set, is marked obsolete and B keeps its state; A's operator log
		// records the deletion with the patient name from the database and host B.
		assertNull(CorrectionTool.obsoleteStudy(session, study, "o1", Set.of("A"), "alice", "B"));
		assertTrue(read("A", study, ".info/storestate.rec").contains("Obsolete=true"));
		assertFalse(read("B", study, ".info/storestate.rec").contains("Obsolete"));
		assertTrue(Files.readString(tmp.resolve("A/log/oper.log")).contains("cmhdelete STUDY USER=\"alice\" STUDY=\"" + study
				+ "\" PNAME=\"Doe^Jane\" HOST=\"B\" MESSAGE=\"Check for new objects\""));
		assertFalse(IMEnv.getDB().prepareStatement("select * from Dcstudy where STYIUID='" + study + ".sc'").executeQuery().next());
	}

	@Test
	void inNukeModeTheCopiesAreDeleted() throws Exception {
		String study = S + ".nuke";
		for (String hub : new String[] { "A", "B" }) {
			// NUKE mode is appended to the tree config of both leaf hubs, and finally restores the
			// plain tree even if the call fails, so later tests see the default mode.
			Files.writeString(tmp.resolve(hub + "/conf/dotcom.rec"), tree + "multihubDeleteMode=NUKE\n");
		}
		try {
			assertNull(CorrectionTool.obsoleteStudy(session, study, "n1", null, null, "P"));
		} finally {
			for (String hub : new String[] { "A", "B" }) {
				Files.writeString(tmp.resolve(hub + "/conf/dotcom.rec"), tree);
			}
		}
		// In this mode the study directories on A and B are gone and the database row is removed.
		assertFalse(Files.exists(dir("A", study)) || Files.exists(dir("B", study)));
		assertFalse(IMEnv.getDB().prepareStatement("select * from Dcstudy where STYIUID='" + study + "'").executeQuery().next());
	}

	@Test
	void aNewFileOrAReferenceKeepsTheCopyAndGivesTheErrorBox() throws Exception {
		String study = S + ".err";
		// B's listing for session e1 names only the known files, so new.dcm on B is new; A also
		// gets a reference record to the study.
		Files.writeString(tmp.resolve("B/tmp/multihub.e1.ls"), "img1\nimg2\nSRt.1\nimgB\n");
		Files.writeString(dir("B", study).resolve("new.dcm"), "new");
		Files.writeString(dir("A", study).resolve(".info/references.rec"), "STUDYDIR." + study + "=task1\n");
		// The error box carries the step log with the user and a RESULT line naming the new file,
		// and A's copy is not marked obsolete.
		String box = html(CorrectionTool.obsoleteStudy(session, study, "e1", Set.of("B"), "alice", "P"));
		assertTrue(box.contains("Obsolete error") && box.contains("Start setting study obsolete [alice]#RESULT: ERROR")
				&& box.contains("#RESULT: ERROR: new file in study directory new.dcm"), box);
		assertFalse(read("A", study, ".info/storestate.rec").contains("Obsolete"));
	}
}
