/*
 * Tests the page header and tab bar of TabBean against the database and the CONF files it reads.
 * The first test checks the licence refusal, the second renders tabs once a passed check has been
 * simulated, and the third calls the static rules for rights and licences directly. A shared
 * helper builds a session whose request answers only getRequestURI and whose output is kept in
 * memory for inspection. licensed() writes private static licence fields by reflection, so every
 * test that renders tabs must call it first.
 */
package mellevex.http.tabs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import mellevex.exception.IMGeneralException;
import mellevex.exception.IMLicenseException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import org.apache.jasper.runtime.BodyContentImpl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TabBeanTest {

	/**
	 * All licence and server records below are written into this CONF directory.
	 */
	static String conf = IMEnvBase.getEnv("CONF");

	/**
	 * Gives a device record and a hub entry whose URL is port 1 on the loopback address; the
	 * second test calls it again to undo the ProcessMode it adds.
	 */
	@BeforeAll
	static void network() {
		Helper.writeTextFile(conf + "/self.rec", "DeviceID=HUB\n");
		Helper.writeTextFile(conf + "/dotcom.rec", "HUB.url=http://127.0.0.1:1\nHUB.archive=archive\n");
	}

	/**
	 * The request proxy answers getRequestURI with the given URI and returns null for every other
	 * method, and out is a BodyContentImpl so the written HTML can be read back with getString.
	 */
	static IMSession session(String rights, String uri) {
		IMSession s = new IMSession("tabuser");
		s.regRights = rights;
		s.out = new BodyContentImpl(null);
		s.request = (HttpServletRequest) Proxy.newProxyInstance(TabBeanTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "getRequestURI".equals(method.getName()) ? uri : null);
		return s;
	}

	/**
	 * Counts Dcsession rows whose SIGNSTAT equals the given value; the value is put into the SQL
	 * text as it is, so callers pass only fixed letters.
	 */
	static int signed(String state) throws Exception {
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select count(*) from Dcsession where SIGNSTAT='" + state + "'");
		rs.next();
		return rs.getInt(1);
	}

	@Test
	void withoutALicenceFileOrAValidKeyThePageIsRefused() throws Exception {
		// With no .ct file the check must fail on the missing file, and the inserted 'Y' row shows
		// what a refusal does to signed sessions.
		new File(conf + "/.ct").delete();
		IMEnv.getDB().createStatement().executeUpdate("insert into Dcsession (SIGNSTAT) values ('Y')");
		IMLicenseException missing = assertThrows(IMLicenseException.class, () -> TabBean.checkLicense(session("E", "/x"), true));
		assertEquals("FileNotFoundException: License file not found.", missing.getMessage());
		// After the refusal no session is left as 'Y' and at least one is 'T', so the failed check
		// rewrote SIGNSTAT in Dcsession.
		assertEquals(0, signed("Y"));
		assertTrue(signed("T") > 0);

		// A file that exists but holds 86 'a' characters gets past the missing-file case and fails
		// on its content, with a different message.
		Helper.writeTextFile(conf + "/.ct", "a".repeat(86));
		IMLicenseException invalid = assertThrows(IMLicenseException.class, () -> new TabBean().writeHeader(session("E", "/x"), "", true));
		assertNotEquals(missing.getMessage(), invalid.getMessage());
		// Removed again so later tests start without a licence file.
		new File(conf + "/.ct").delete();
	}

	/** From here on as if a check had passed: the licence state it leaves, archive and Q/R licensed. */
	static void licensed() throws Exception {
		// m_licInfo is a private static field, so the licence state is shared by every TabBean in
		// the JVM until another test changes it.
		Field info = TabBean.class.getDeclaredField("m_licInfo");
		info.setAccessible(true);
		// Only the archive and Q/R bits are set in the flags, which is why only those licensed
		// tabs appear later.
		info.set(null, new LicenseInfo("ok-0", 0, 0, TabBean.LICENSE_ARCHIVE | TabBean.LICENSE_QR, 0, 0));
		Field time = TabBean.class.getDeclaredField("lLicenseCheckTime");
		time.setAccessible(true);
		// The check time is set to the largest long, the state a passed check leaves.
		time.set(null, Long.MAX_VALUE);
	}

	static String tabs(IMSession s, String page) throws Exception {
		new TabBean().makeTabs(s, page, "");
		return ((BodyContentImpl) s.out).getString();
	}

	@Test
	void behindTheCheckTabsFollowRightsLicencesAndTheServerMode() throws Exception {
		licensed();
		new File(IMEnvBase.getEnv("MAIN_DATA") + "/messages").mkdirs();
		// A message file addressed to tabuser, which the tab bar must show as a popup.
		Helper.writeTextFile(IMEnvBase.getEnv("MAIN_DATA") + "/messages/Hello.msg", "subject=Hello\ntext=Maintenance tonight\nusers=tabuser\n");
		String bar = tabs(session("EO", "/cases/index.jsp"), "/cases/index.jsp");
		// With rights EO on the cases page, Cases is the selected tab, and Archive and Query are
		// linked because their licence bits are set.
		assertTrue(bar.contains("TabSelCenterMid>Cases<"), bar);
		assertTrue(bar.contains("href=\"/archive/index.jsp\">Archive</A>") && bar.contains("href=\"/qr/index.jsp\">Query</A>"), bar);
		// Neither right grants CD, Admin or the orders page, so none of these appear.
		assertFalse(bar.contains(">CD<") || bar.contains(">Admin<") || bar.contains("/cases/orders.jsp"), bar);
		assertTrue(bar.contains("<A class=Sel href=\"/cases/index.jsp\">Worklist</A>"), bar);
		assertTrue(bar.contains("Maintenance tonight") && bar.contains("IMpopupNext"), bar);

		// The admin page needs a right EO lacks, so rendering it throws instead of writing tabs.
		IMGeneralException noRight = assertThrows(IMGeneralException.class, () -> tabs(session("EO", "/imadmin/dicomsrv.jsp"), "/imadmin/dicomsrv.jsp"));
		assertEquals("You have no permission to see this page.", noRight.getMessage());

		// In Database process mode the archive rules page is hidden from the tabs and refused when
		// requested directly; finally restores the network self.rec.
		Helper.writeTextFile(conf + "/self.rec", "DeviceID=HUB\nProcessMode=Database\n");
		try {
			String dbOnly = tabs(session("EO", "/archive/index.jsp"), "/archive/index.jsp");
			assertFalse(dbOnly.contains("/archive/rules.jsp"), dbOnly);
			assertThrows(IMGeneralException.class, () -> tabs(session("EO", "/archive/rules.jsp"), "/archive/rules.jsp"));
		} finally {
			network();
		}
	}

	@Test
	void rightsAndLicenceRules() throws Exception {
		// Licence tokens are written as #n#; a right string may start with required licences and
		// then list letters, any one of which the user must have.
		List<String> licences = List.of("#4#", "#0#");
		// #4# is among the licences and E is in EO, so access is granted.
		assertTrue(TabBean.hasRight("#4#E", "EO", licences));
		// #2# is not among the licences, so the E right does not help.
		assertFalse(TabBean.hasRight("#2#E", "EO", licences));
		// #!4# requires licence 4 to be absent, and it is present.
		assertFalse(TabBean.hasRight("#!4#", "EO", licences));
		// !O excludes users holding O, and EO holds it even though E matches.
		assertFalse(TabBean.hasRight("E!O", "EO", licences));
		// * accepts any user with E and refuses X.
		assertTrue(TabBean.hasRight("*", "E", licences));
		assertFalse(TabBean.hasRight("*", "X", licences));
		// A null right string is granted even to null rights, but a real right string is not.
		assertTrue(TabBean.hasRight(null, null, licences));
		assertFalse(TabBean.hasRight("E", null, licences));
		licensed();
		// The Q/R bit set by licensed() enables the query page, cd/burncd.jsp has no licence bit
		// and stays off, and cases needs no licence.
		assertTrue(TabBean.isPageLicenseEnabled("/qr/index.jsp"));
		assertFalse(TabBean.isPageLicenseEnabled("cd/burncd.jsp"));
		assertTrue(TabBean.isPageLicenseEnabled("/cases/index.jsp"));
	}
}
