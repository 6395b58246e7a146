/*
 * Tests the status and priority field types and the filtering of user lists against the study
 * table. row builds a one-row Result that knows only the study UID field, session builds a session
 * with a given rights string, and decor builds the display properties. The list tests insert
 * studies into Dcstudy and write filter files for typeuser under USERS_DATA; one test writes
 * inputSTAT.conf into CONF and leaves it there.
 */
package mellevex.types.enumeration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import mellevex.actions.UserList;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;
import mellevex.util.IMKey;

import org.junit.jupiter.api.Test;

class FieldTypesTest {

	/**
	 * A new UID per run via nanoTime, so rows inserted by earlier runs are not matched.
	 */
	static String study = "1.2.826.3." + System.nanoTime();

	/** A worklist row of the study from the record source given. */
	static Result row(String source) {
		// Reports one row, answers 'SYUI' with the study UID and any other field with its default,
		// and has no next row.
		Result row = new Result(null, null, null) {
			public int countAll() {
				return 1;
			}

			public boolean generateResult() {
				return true;
			}

			protected String getFieldValue(String name, String dflt) {
				return "SYUI".equals(name) ? study : dflt;
			}

			protected String[] getFieldValues(String name) {
				return null;
			}

			protected boolean nextRow() {
				return false;
			}
		};
		row.setRecordSource(source);
		return row;
	}

	static IMSession session(String rights) {
		IMSession s = new IMSession("typeuser");
		s.regRights = rights;
		s._sid = "s7";
		s.httpx_host = "http://hub:8080";
		return s;
	}

	static Properties decor(String... pairs) {
		Properties p = new Properties();
		for (int i = 0; i < pairs.length; i += 2) {
			p.setProperty(pairs[i], pairs[i + 1]);
		}
		return p;
	}

	@Test
	void aListFilteringStatus100AlsoSelects101() throws Exception {
		try (PreparedStatement insert = IMEnv.getDB().prepareStatement("insert into Dcstudy (STYIUID, MAINST) values (?, 101)")) {
			insert.setString(1, study);
			insert.executeUpdate();
		}
		new java.io.File(IMEnvBase.getEnv("USERS_DATA") + "/typeuser/filters").mkdirs();
		// The filter asks for status 100 while the study has 101; the expected clause adds
		// MAINST='101', so the study matches.
		Helper.writeTextFile(IMEnvBase.getEnv("USERS_DATA") + "/typeuser/filters/final.rec", "STAT=100\n");
		UserList list = new UserList();
		list.setUser("typeuser");
		list.setList("final");
		assertEquals(" AND (MAINST='100' OR MAINST='101')", list.getFilterClause());
		assertTrue(list.isMatching(study));
	}

	@Test
	void priorityListsSelectTheStudiesOfTheirCode() throws Exception {
		try (PreparedStatement insert = IMEnv.getDB().prepareStatement("insert into Dcstudy (STYIUID, PRIORITY) values (?, 10), (?, 20)")) {
			insert.setString(1, study + ".10");
			insert.setString(2, study + ".20");
			insert.executeUpdate();
		}
		new java.io.File(IMEnvBase.getEnv("USERS_DATA") + "/typeuser/filters").mkdirs();
		// Each pass rewrites the same prio.rec and builds a new UserList, so HIGH, STAT and 10
		// must each select the priority-10 study and not the priority-20 one.
		for (String prio : new String[] { "HIGH", "STAT", "10" }) {
			Helper.writeTextFile(IMEnvBase.getEnv("USERS_DATA") + "/typeuser/filters/prio.rec", "PRIO=" + prio + "\n");
			UserList list = new UserList();
			list.setUser("typeuser");
			list.setList("prio");
			assertTrue(list.isMatching(study + ".10") && !list.isMatching(study + ".20"), prio);
		}
	}

	@Test
	void theStatusIsALinkToTheReportOnlyForLocalRowsItMayShow() {
		IMTypeSTAT stat = new IMTypeSTAT();
		// For a LOCAL row the link holds the study, a key from IMKey.genStudyKey with session ID
		// s7, and a cBack of the session host plus /cases/index.jsp plus the Fields value,
		// URL-encoded.
		String link = stat.displayField("20", "STAT", row("LOCAL"), decor("Fields", "&cList=a"), session("E"));
		assertEquals("<A href=\"/cases/reportview.jsp?cGr=" + study + "&cKey=" + IMKey.genStudyKey(study, "s7") + "&cBack="
				+ Helper.URLEncode("http://hub:8080/cases/index.jsp?cList=a") + "\">Dictated</A>", link);
		// Status -2 and REMOTE rows come back as plain text, and a non-numeric status gives an
		// empty string.
		assertEquals("Order scheduled", stat.displayField("-2", "STAT", row("LOCAL"), decor("Rights", "E"), session("E")));
		assertEquals("Dictated", stat.displayField("20", "STAT", row("REMOTE"), decor(), session("E")));
		assertEquals("", stat.displayField("x", "STAT", row("LOCAL"), decor(), session("E")));
	}

	@Test
	void theStatusSelectOffersWhatTheRightsAllow() throws Exception {
		IMTypeSTAT stat = new IMTypeSTAT();
		// Rights A offer options including 0 and 100, with the current 20 marked SELECTED, but
		// neither -1 nor 101.
		String admin = stat.inputField("STAT", "20", decor(), null, false, session("A"));
		assertTrue(admin.contains("<OPTION value='0'>") && admin.contains("<OPTION value='100'>") && admin.contains("<OPTION value='20' SELECTED>"), admin);
		assertFalse(admin.contains("value='-1'") || admin.contains("value='101'"), admin);

		// With rights_E=30, an editor is offered the current 20 and 30, and neither 10 nor 50.
		Helper.writeTextFile(IMEnvBase.getEnv("CONF") + "/inputSTAT.conf", "rights_E=30\n");
		String editor = stat.inputField("STAT", "20", decor(), null, false, session("E"));
		assertTrue(editor.contains("<OPTION value='20' SELECTED>") && editor.contains("<OPTION value='30'>"), editor);
		assertFalse(editor.contains("value='10'") || editor.contains("value='50'"), editor);

		// Without rights, or with IsShortcut or HasReport, the field is plain text instead of a
		// select; without rights it starts with a newline.
		assertEquals("\nDictated", stat.inputField("STAT", "20", decor(), null, false, session(null)));
		assertEquals("Dictated", stat.inputField("STAT", "20", decor("IsShortcut", "true"), null, false, session("A")));
		assertEquals("Preliminary", stat.inputField("STAT", "50", decor("HasReport", "true"), null, false, session("A")));
		// The proxy answers every request method with "*", which convertNewValue turns into null.
		HttpServletRequest star = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> "*");
		assertNull(stat.convertNewValue(star, "STAT"));
	}

	@Test
	void priorities() throws Exception {
		IMTypepr pr = new IMTypepr();
		assertEquals("High", pr.displayText("10"));
		assertEquals("High", pr.displayText("STAT"));
		assertEquals("Medium", pr.displayText("ROUTINE"));
		assertEquals("Medium", pr.displayText(""));
		assertEquals("Low", pr.displayText("LOW"));
		assertTrue(pr.input("qi_PRIO", "30", false, null, null).contains("<OPTION value=\"30\" SELECTED>Low</option>"));
		// enforceBlankInit adds a blank '- - -' option marked with lowercase 'selected' and no
		// uppercase SELECTED one.
		String blank = pr.input("PRIO", "", false, null, decor("enforceBlankInit", "true"));
		assertTrue(blank.contains("<OPTION value=\"\" selected>- - -</option>") && !blank.contains("SELECTED"), blank);
		assertEquals("10", pr.convertSQL("STAT"));
		assertEquals("20", pr.convertSQL("X"));
		// getMaxPriority returns the higher of the two as a short code: LOW and ROUTINE give MED,
		// MED and STAT give HIGH.
		assertEquals("MED", IMTypepr.getMaxPriority("LOW", "ROUTINE"));
		assertEquals("HIGH", IMTypepr.getMaxPriority("MED", "STAT"));
		// isHighPriority is true for HIGH and false for STAT, though STAT displays as High.
		assertTrue(IMTypepr.isHighPriority("HIGH"));
		assertFalse(IMTypepr.isHighPriority("STAT"));
	}
}
