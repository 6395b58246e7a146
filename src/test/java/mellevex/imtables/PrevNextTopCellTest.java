/*
 * Tests how PrevNextTopCell finds the previous and next study of a worklist context and prints
 * links to them. Six Dcstudy rows share a nanoTime UID prefix: five sit in a fresh folder that the
 * "wl" context file filters on, sorted newest first, and the sixth lies outside it. cell() runs
 * printContent on a fresh output buffer each time, and the last test reads getNeightbours directly
 * for a compound list context named "names". The rows are deleted by UID prefix after all tests.
 */
package mellevex.imtables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.PreparedStatement;

import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.tables.TableProperties;
import mellevex.util.Helper;

import org.apache.jasper.runtime.BodyContentImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Five studies of one folder in the worklist context "wl" (that folder, newest first), one outside it. */
class PrevNextTopCellTest {

	/**
	 * The nanoTime suffix keeps these UIDs and the folder apart from rows left by other runs, and
	 * the cleanup deletes by this prefix.
	 */
	static String uid = "1.2.826.2." + System.nanoTime();
	static String folder = "F" + System.nanoTime();
	static IMSession session;

	@BeforeAll
	static void worklist() throws Exception {
		// Dates are 20260101, 20260102 and then 20260103 for studies 3 to 6, so four studies share
		// the newest date and the UID has to break the tie.
		for (int i = 1; i <= 6; i++) {
			try (PreparedStatement insert = IMEnv.getDB().prepareStatement("insert into Dcstudy (STYIUID, FOLDER, THEDATE) values (?, ?, ?)")) {
				insert.setString(1, uid + "." + i);
				insert.setString(2, i == 6 ? "other" : folder);
				insert.setString(3, "2026010" + Math.min(i, 3));
				insert.executeUpdate();
			}
		}
		session = new IMSession("doctor");
		session._sid = "s" + System.nanoTime();
		// The context file is keyed by user, session id and context name; it must exist before any
		// cell is printed.
		String context = IMRequest.getContextFileName("doctor", session._sid, "wl");
		new File(context).getParentFile().mkdirs();
		Helper.writeTextFile(context, "FOLD=" + folder + "\ncSort=d_THEDATE\n");
	}

	@AfterAll
	static void removeStudies() throws Exception {
		try (PreparedStatement delete = IMEnv.getDB().prepareStatement("delete from Dcstudy where STYIUID like ?")) {
			delete.setString(1, uid + "%");
			delete.executeUpdate();
		}
	}

	/**
	 * Each call resets session.out, so the returned HTML holds only this cell.
	 */
	static String cell(String study) throws Exception {
		session.out = new BodyContentImpl(null);
		new PrevNextTopCell(new TableProperties(), session, "study.jsp?cStudy=", study, "wl").printContent(session);
		return ((BodyContentImpl) session.out).getString();
	}

	@Test
	void theCellLinksThePreviousAndNextStudyOfTheContext() throws Exception {
		// Newest first, the uid deciding between equal dates: .3 .4 .5 (20260103), .2, .1.
		String middle = cell(uid + ".2");
		assertTrue(middle.contains("href=\"study.jsp?cStudy=" + uid + ".5\"") && middle.contains("value=\"Previous study\""), middle);
		assertTrue(middle.contains("href=\"study.jsp?cStudy=" + uid + ".1\"") && middle.contains("value=\"Next study\""), middle);
		assertFalse(middle.contains("out of your context"));
		String first = cell(uid + ".3");
		assertFalse(first.contains("Previous study"));
		assertTrue(first.contains("cStudy=" + uid + ".4\""), first);
		assertFalse(cell(uid + ".1").contains("Next study"));
	}

	@Test
	void aStudyOutOfTheContextIsWarnedAboutAndARemovedOneRefused() throws Exception {
		// Study .6 is outside the folder, yet its links still go to .5 and .2, the studies around
		// where its date and UID place it, with a warning added.
		String outside = cell(uid + ".6");
		assertTrue(outside.contains("this study is now out of your context"), outside);
		assertTrue(outside.contains("cStudy=" + uid + ".5\"") && outside.contains("cStudy=" + uid + ".2\""), outside);
		// .9 was never inserted, so the cell refuses it instead of printing links.
		IMGeneralException removed = assertThrows(IMGeneralException.class, () -> cell(uid + ".9"));
		assertEquals("The referred study has been removed.", removed.getMessage());
	}

	@Test
	void aCompoundListNarrowsTheChainWhereAStudyWithoutANameComesFirst() throws Exception {
		// Names indexed from study 1 to study 6; study 4 gets no name.
		String[] names = { "B", "A", "D", null, "C", "E" };
		for (int i = 1; i <= 6; i++) {
			try (PreparedStatement update = IMEnv.getDB().prepareStatement("update Dcstudy set PNAME=? where STYIUID=?")) {
				update.setString(1, names[i - 1]);
				update.setString(2, uid + "." + i);
				update.executeUpdate();
			}
		}
		// folder.rec selects the folder, other.rec selects study .6 by UID, and both.rec combines
		// the two lists, so the chain holds all six studies.
		String filters = GenericUserList.getListFolderName(0, "doctor") + "/";
		new File(filters).mkdirs();
		Helper.writeTextFile(filters + "folder.rec", "FOLD=" + folder + "\n");
		Helper.writeTextFile(filters + "other.rec", "SYUI=" + uid + ".6\n");
		Helper.writeTextFile(filters + "both.rec", "cCompoundLists=folder\ncCompoundLists=other\n");
		// Sorted ascending by name, the study without a name comes first: .4, then A .2, B .1, C
		// .5, D .3, E .6.
		Helper.writeTextFile(IMRequest.getContextFileName("doctor", session._sid, "names"), "cList=both\ncSort=a_PNAME\n");
		String[] order = { ".4", ".2", ".1", ".5", ".3", ".6" };
		// The first study must have no previous link and the last no next, so index 5, the last
		// index of order, gets null.
		for (int i = 0; i < order.length; i++) {
			NeighboursDescriptor neighbours = PrevNextTopCell.getNeightbours(session, "names", uid + order[i]);
			assertEquals(i > 0 ? uid + order[i - 1] : null, neighbours.m_prevStudy, order[i]);
			assertEquals(i < 5 ? uid + order[i + 1] : null, neighbours.m_nextStudy, order[i]);
		}
	}
}
