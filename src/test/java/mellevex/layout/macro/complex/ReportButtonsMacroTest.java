/*
 * Tests the HTML that ReportButtonsMacro writes for the report buttons of a study page in the
 * different operating modes. A fresh user's access list is one folder holding study uid, while uid
 * + ".9" lies outside it; the user also has canned reports, one label having two texts. session()
 * builds a study page session with a parent session, session variables and an optional referer
 * host, and html() renders the macro with a two-space indent. Rights letters decide which buttons
 * are linked or disabled, and GUI_CONF, removed after each test, switches the report editor and
 * the GetPbs servlet.
 */
package mellevex.layout.macro.complex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.StudyDataSource;
import mellevex.layout.macro.Macro;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A user whose access list is one folder; a study in it (uid) and one outside it (uid + ".9"). */
class ReportButtonsMacroTest {

	/**
	 * Unique user, UID and folder per run keep the access list and rows apart from other tests.
	 */
	static String user = "r" + System.nanoTime();
	static String uid = "1.2.826.3." + System.nanoTime();
	static String folder = "F" + System.nanoTime();
	static OperatingMode viewing = new OperatingMode("viewing", null);
	static String host = "http://hub.local:8080";

	@BeforeAll
	static void studies() throws Exception {
		for (String[] row : new String[][] { { uid, folder }, { uid + ".9", "other" } }) {
			try (PreparedStatement insert = IMEnv.getDB().prepareStatement("insert into Dcstudy (STYIUID, FOLDER) values (?, ?)")) {
				insert.setString(1, row[0]);
				insert.setString(2, row[1]);
				insert.executeUpdate();
			}
		}
		String users = IMEnvBase.getEnv("USERS_DATA") + "/" + user;
		new File(users + "/filters").mkdirs();
		Helper.writeTextFile(users + "/filters/.access.rec", "FOLD=" + folder + "\n");
		// Normal appears twice, so its two texts are kept under one label; Fracture's text holds
		// HTML that must be escaped.
		Helper.writeTextFile(users + "/cannedReports.rec", "Normal=No findings.\nNormal=Lungs clear.\nFracture=<b>Fracture</b>\n");
	}

	@AfterAll
	static void removeStudies() throws Exception {
		try (PreparedStatement delete = IMEnv.getDB().prepareStatement("delete from Dcstudy where STYIUID like ?")) {
			delete.setString(1, uid + "%");
			delete.executeUpdate();
		}
	}

	/**
	 * GUI_CONF is shared configuration; deleting it keeps one test's editor settings out of the
	 * next.
	 */
	@AfterEach
	void removeGuiConfig() {
		new File(IMEnv.GUI_CONF).delete();
	}

	/** A study page of the study at /cases/study.jsp, reached from a Windows browser, of a parent session. */
	static IMSession session(String rights, String study, String refererHost) {
		IMSession s = new IMSession(user);
		s._sid = "s" + System.nanoTime();
		s.regRights = rights;
		s.httpx_host = host;
		// getRequestURI answers with the study page, and any header, the user agent included,
		// answers as a Windows browser.
		s.request = (HttpServletRequest) Proxy.newProxyInstance(ReportButtonsMacroTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getRequestURI") ? "/cases/study.jsp"
						: method.getName().equals("getHeader") ? "Mozilla/5.0 (Windows NT 10.0)" : null);
		s.imRequest = new IMRequest(s);
		s.imRequest.getValues().setProperty("ParentSession", "P1");
		if (refererHost != null) {
			s.imRequest.getValues().setProperty("RefererHost", refererHost);
		}
		// Key and value pairs for session variables: report right on, images present, the back
		// link to the list and the image size used by print friendly.
		String[] vars = { "bReportRight", "true", "HasImages", "true", "urlName", "study.jsp", "back", "index.jsp?cList=mine", "study", study, "imageSize", "800" };
		for (int i = 0; i < vars.length; i += 2) {
			s.sessionVariables.setProperty(vars[i], vars[i + 1]);
		}
		return s;
	}

	static String html(IMSession s, OperatingMode mode, String addCannedReports) {
		LayoutPart part = new LayoutPart();
		if (addCannedReports != null) {
			part.setProperty("addCannedReports", addCannedReports);
		}
		// An empty LayoutPart gets the macro's defaults; addCannedReports is set only when a test
		// passes it.
		return new ReportButtonsMacro(part).getHtml("  ", mode, new StudyDataSource(s), null);
	}

	static void assertHas(String html, String... parts) {
		for (String part : parts) {
			assertTrue(html.contains(part), part + " missing in\n" + html);
		}
	}

	/** The context file of the delete-reports link. */
	static IMProperties deleteContext(IMSession s, String html) {
		// The context name is captured from the delete link, whose cLoginBack must be the host
		// plus the study page with the encoded study UID.
		Matcher m = Pattern.compile("deleteReport.jsp\\?cContext=(\\w+)&cLoginBack=" + Pattern.quote(host + "/cases/study.jsp?cGr%3D" + uid) + "\"").matcher(html);
		assertTrue(m.find(), html);
		IMProperties context = new IMProperties();
		context.recRead(IMRequest.getContextFileName(user, s._sid, m.group(1)));
		return context;
	}

	@Test
	void viewingLinksEveryButtonAndStoresTheDeleteContext() {
		IMSession s = session("EORY", uid, null);
		// With rights EORY every button is an enabled link, and the viewing mode shows no
		// canned-report select.
		String html = html(s, viewing, null);
		String back = "&cLoginBack=" + host + "/cases/study.jsp?cGr%3D" + uid + "\"";
		assertHas(html, "javascript:openPrintFriendly('study.jsp?cGr=" + uid + "&ParentSession=P1&cPrintFriendly=true&cSize=800')",
				"<A href=\"index.jsp?cList=mine\"><input type=\"button\" class=\"button\" value=\"Back to list\">",
				"HREF=\"" + host + "/cases/getpbs.jsp?cGr=" + uid + "&ParentSession=P1" + back,
				"HREF=\"" + host + "/cases/getpbs.jsp?cEditReport=true&cGr=" + uid + "&ParentSession=P1" + back,
				"HREF=\"" + host + "/cases/getpbs.jsp?cDictate=true&cGr=" + uid + "&ParentSession=P1" + back, "value=\"Delete reports\"");
		assertFalse(html.contains("disabled") || html.contains("cCannedReport"), html);
		// The delete link's context file stores the study, the parent session and the real back
		// link so the delete page can return to the list.
		IMProperties context = deleteContext(s, html);
		assertEquals(uid, context.getProperty("cStudy"));
		assertEquals("P1", context.getProperty("ParentSession"));
		assertEquals("index.jsp?cList=mine", context.getProperty("cRealBack"));

		// Without R a Windows user transcribes; the server's editor and the GetPbs servlet when configured.
		assertHas(html(session("EOY", uid, null), viewing, null), "getpbs.jsp?cTranscribe=true&cGr=", "value=\"Dictate\" title=\"You may not dictate a report\" disabled");
		// With the server editor the edit button submits the page's form, and with the servlet on
		// the links go to GetPbs with a number and .pbs.
		Helper.writeTextFile(IMEnv.GUI_CONF, "reportEditor=server\nGetPbsServlet=true\n");
		html = html(session("EORY", uid, null), viewing, null);
		assertHas(html, "<A HREF=\"javascript:doSubmit(self.document.editForm,'Edit');\"", "title=\"Edit report\">");
		assertTrue(Pattern.compile("HREF=\"" + host + "/GetPbs/\\d+\\.pbs\\?cGr=" + uid + "&ParentSession=P1&").matcher(html).find(), html);
	}

	@Test
	void editingOffersTheStudyEditorWithTheLockIdByRightAndAccess() {
		IMSession s = session("EORY", uid, null);
		// In editing mode print friendly and back are disabled, the study editor link carries the
		// session id as lock id, and the canned-report select appears.
		String html = html(s, Macro.EDITING, null);
		assertHas(html, "value=\"Print friendly\" title=\"Print friendly\" disabled>", "value=\"Back to list\" disabled>",
				"<A HREF=\"edit.jsp?cStudy=" + uid + "&ParentSession=P1&cIMLockID=" + s._sid + "\"", "<SELECT name=\"cCannedReport\"");
		assertFalse(html.contains("openPrintFriendly") || html.contains("index.jsp?cList"), html);
		// Without E the edit study button is disabled with a reason in its title.
		assertHas(html(session("ORY", uid, null), Macro.EDITING, null), "value=\"Edit study\" title=\"You may not edit the study\" disabled>");
		// A study outside the user's access folder may not have its report edited or deleted, so
		// neither edit.jsp nor deleteReport.jsp is linked.
		html = html(session("EORY", uid + ".9", null), Macro.EDITING, null);
		assertHas(html, "value=\"Edit report\" title=\"You may not edit the report\" disabled>");
		assertFalse(html.contains("edit.jsp") || html.contains("deleteReport.jsp"), html);
	}

	@Test
	void printAndBatchModesGiveABlankCellViewerEditingTheCannedReports() {
		IMSession s = session("EORY", uid, null);
		// These modes write only the indent and a non-breaking space, as does viewer editing when
		// addCannedReports is "false".
		assertEquals("  &nbsp;", html(s, Macro.PRINTFRIENDLY, null));
		assertEquals("  &nbsp;", html(s, Macro.BATCHAPPROVING, null));
		assertEquals("  &nbsp;", html(s, Macro.VIEWEREDITING, "false"));
		// Options are ordered by label, values are HTML-escaped, and Normal's two texts are joined
		// by a newline into one option.
		assertEquals("  <SELECT name=\"cCannedReport\" onChange=\"insertCannedReport(this.value)\">\n"
				+ "    <OPTION value=\"\">Canned reports</OPTION>\n"
				+ "    <OPTION value=\"&lt;b&gt;Fracture&lt;/b&gt;\">Fracture</OPTION>\n"
				+ "    <OPTION value=\"No findings.\nLungs clear.\">Normal</OPTION>\n"
				+ "  </SELECT>\n", html(s, Macro.VIEWEREDITING, null));
	}

	@Test
	void onlyAnHttpRefererHostIsLinkedAndItIsEscaped() {
		// A javascript: referer host is not linked, so the links keep the session's own host.
		String html = html(session("EORY", uid, "javascript:alert(1)"), viewing, null);
		assertHas(html, "HREF=\"" + host + "/cases/getpbs.jsp?cGr=" + uid + "&ParentSession=P1&");
		assertFalse(html.contains("alert"), html);
		// An https referer host is linked with its quote escaped, those links drop ParentSession,
		// and the delete context keeps the unescaped value.
		IMSession s = session("EORY", uid, "https://ref.host/a\"b");
		html = html(s, viewing, null);
		assertHas(html, "HREF=\"https://ref.host/a&quot;b/cases/getpbs.jsp?cGr=" + uid + "&cLoginBack=",
				"HREF=\"https://ref.host/a&quot;b/cases/getpbs.jsp?cDictate=true&cGr=" + uid + "&cLoginBack=");
		assertEquals("https://ref.host/a\"b", deleteContext(s, html).getProperty("RefererHost"));
	}
}
