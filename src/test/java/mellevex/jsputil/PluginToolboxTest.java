/*
 * Tests PluginToolbox, which reads plugin descriptions from files under the download directory and
 * stores per-user assignments in each user's settings.cfg. Setup rebuilds the plugin folder and
 * sets the Access table to users u1 to u3, removing their data folders. Tests then cover listing
 * and limits, direct and form-based assignment with the operation log and the limit message, and
 * the download list served to viewers. Stubbed requests answer every getHeader with the static
 * viewerVersion, and stubbed responses record each setHeader in the shared headers map, so tests
 * that set viewerVersion affect the sessions built after that.
 */
package mellevex.jsputil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Plugins free (unlimited), one (one user), abc with a German variant, a lite variant of free; users u1 to u3. */
class PluginToolboxTest {

	/**
	 * Plugin files are written here by name; a subfolder such as x64 holds the version file for
	 * that platform.
	 */
	static String dir = IMEnvBase.getEnv("DOWNLOAD_HOME") + "/plugins/";
	static Map<String, String> headers = new HashMap<String, String>();
	static String viewerVersion;

	static void file(String name, String text) {
		new File(dir + name).getParentFile().mkdirs();
		Helper.writeTextFile(dir + name, text);
	}

	@BeforeAll
	static void pluginsAndUsers() throws Exception {
		// free_lite and abc_de_DE are variants of free and abc, one has a one-user limit, and its
		// .plv file carries header lines instead of a bare version.
		Helper.removeDirectoryRecursively(dir);
		file("free.plx", "# PluginName: Free viewer\n# PluginVendor: Acme\n# PluginVersion: x\n");
		file("free.plv", "1.2.3.4");
		file("x64/free.plv", "1.2.3.5");
		file("free_lite.plx", "# PluginName: Free lite\n");
		file("one.plx", "# PluginName: One\n# MaxUsers: 1\n");
		file("one.plv", "# RealVersion: 2.0.0.0\n# MinViewerVersion: 07.03.00.00\n");
		file("abc.plx", "# PluginName: ABC\n");
		file("abc_de_DE.plx", "# PluginName: ABC deutsch\n");
		// Access is emptied first so the three users below are the only ones counted against
		// plugin limits.
		IMEnv.getDB().createStatement().executeUpdate("delete from Access");
		IMEnv.getDB().createStatement().executeUpdate("insert into Access (ID, RIGHTS, AUTHTARGETS) values ('u1', 'AE', 'local'), ('u2', 'E', 'local'), ('u3', 'E', 'LDAP')");
		for (String user : new String[] { "u1", "u2", "u3" }) {
			Helper.removeDirectoryRecursively(IMEnvBase.getEnv("USERS_DATA") + "/" + user);
		}
	}

	/**
	 * Every session gets right A, which the admin forms below need.
	 */
	static IMSession session(String user) {
		IMSession s = new IMSession(user);
		s.regRights = "A";
		s.request = (HttpServletRequest) Proxy.newProxyInstance(PluginToolboxTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> "getHeader".equals(m.getName()) ? viewerVersion : null);
		s.response = (HttpServletResponse) Proxy.newProxyInstance(PluginToolboxTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> "setHeader".equals(m.getName()) ? headers.put((String) a[0], (String) a[1]) : null);
		return s;
	}

	/**
	 * Builds the admin form as posted: the edited users and the plugins free and one as lists,
	 * plus an "on" field for each checked "user:plugin" pair, named from both encoded parts.
	 */
	static IMRequest form(String users, String... checked) {
		IMRequest request = new IMRequest(session("u1"), false);
		request.getValues().setProperty("fEditedPluginUsers", Helper.encodeList(users.split(",")));
		request.getValues().setProperty("fEditedPlugins", Helper.encodeList(new String[] { "free", "one" }));
		for (String box : checked) {
			String[] userPlugin = box.split(":");
			request.getValues().setProperty("fPlugin" + Helper.encodeByRty(userPlugin[0]) + "X" + Helper.encodeByRty(userPlugin[1]), "on");
		}
		return request;
	}

	static String settings(String user) {
		return String.valueOf(Helper.readTextFile(IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/settings.cfg"));
	}

	@Test
	void listingResolvesProductTypeAndLocaleVariants() {
		// Variant files do not count as separate plugins, and the names come back sorted.
		assertEquals(List.of("abc", "free", "one"), List.of(PluginToolbox.getAllPlugins()));
		assertEquals(List.of("one"), PluginToolbox.getLimitedPlugins());
		assertEquals(1, PluginToolbox.getLimitForPlugin("one"));
		// free has no MaxUsers line and gets -1, while one's MaxUsers of 1 is returned as its
		// limit.
		assertEquals(-1, PluginToolbox.getLimitForPlugin("free"));
		// u3 has no settings file yet and gets abc and free but not one.
		assertEquals(List.of("abc", "free"), PluginToolbox.getPluginsFor("u3"));
		String info = PluginToolbox.getInfo("free");
		// The version comes from free.plv and not from the PluginVersion header line.
		assertTrue(info.contains("Name: Free viewer") && info.contains("Vendor: Acme") && info.contains("Version: 1.2.3.4"), info);
	}

	@Test
	void assigningRespectsTheLimitCountingTheEditedUser() throws Exception {
		// Setting one again for u1, who already holds it, stays within the limit of 1.
		PluginToolbox.setPluginsFor("u1", props("plugin_one", "true"));
		assertTrue(PluginToolbox.getPluginsFor("u1").contains("one"));
		PluginToolbox.setPluginsFor("u1", props("plugin_one", "true", "plugin_free", "false"));
		// u1 holds the single seat of one, so u2 is refused with the limit in the message.
		IMException over = assertThrows(IMException.class, () -> PluginToolbox.setPluginsFor("u2", props("plugin_one", "true")));
		assertEquals("Only 1 users may use the plugin one.", over.getMessage());
		// A user name that climbs out of the users folder is refused with an exception.
		assertThrows(Exception.class, () -> PluginToolbox.setPluginsFor("../u2", props("plugin_free", "true")));
		// Releases u1's seat of one so later tests start with it free.
		PluginToolbox.setPluginsFor("u1", props("plugin_one", "false"));
	}

	@Test
	void countingTheUsersClosesItsStatement() throws Exception {
		// The private static connection is swapped for a proxy that forwards every call and
		// records each Statement created, then restored in the finally block.
		Field db = IMEnv.class.getDeclaredField("m_db");
		db.setAccessible(true);
		Connection real = IMEnv.getDB();
		List<Statement> made = new ArrayList<Statement>();
		db.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (p, m, a) -> {
			Object r = m.invoke(real, a);
			if (r instanceof Statement) made.add((Statement) r);
			return r;
		}));
		try {
			PluginToolbox.isManyUsers();
		} finally {
			db.set(null, real);
		}
		// Only the first Statement created is checked, and it must be closed by the time
		// isManyUsers returns.
		assertTrue(made.get(0).isClosed());
	}

	/**
	 * Pairs are read as key then value; an odd count would fail on the missing value.
	 */
	static Properties props(String... pairs) {
		Properties p = new Properties();
		for (int i = 0; i < pairs.length; i += 2) {
			p.setProperty(pairs[i], pairs[i + 1]);
		}
		return p;
	}

	@Test
	void theAdminFormsSaveWithinTheLimitAndRaiseTheAdminMessageOverIt() throws Exception {
		// The editor form lists all three users as one encoded value, and with the third argument
		// true it shows Change and a Cancel link to the DICOM server page.
		assertTrue(PluginToolbox.getEditorForm(session("u1"), null, false).contains("value=\"" + Helper.encodeList(new String[] { "u1", "u2", "u3" }) + "\""));
		assertTrue(PluginToolbox.getEditorForm(session("u1"), null, true).contains(">Change</button>&nbsp;<a href=\"/imadmin/dicomsrv.jsp\"><input type=\"button\" class=\"button\" value=\"Cancel\">"));
		assertTrue(PluginToolbox.getMainPluginForm(session("u1"), true).contains("value=\"Configure\"></a>&nbsp;<button type=\"submit\" class=\"button\" name=\"p_main_plugins\" value=\"change\">Change</button>"));
		// The operation log is read before the refused form so the test can show that nothing was
		// written.
		String log = IMEnvBase.getEnv("LOG") + "/" + IMEnvBase.getEnv("LOG_OPER_FACILITY") + ".log", before = String.valueOf(Helper.readTextFile(log));
		// Checking one for both u2 and u3 needs two seats where the limit is 1, so the whole form
		// is refused and neither settings file gets plugin_one=true.
		IMGeneralException refused = assertThrows(IMGeneralException.class, () -> PluginToolbox.processEditorForm(form("u2,u3", "u2:one", "u3:one")));
		assertTrue(refused.getMessage().contains("one"));
		assertFalse(settings("u2").contains("plugin_one=true") || settings("u3").contains("plugin_one=true"));
		assertEquals(before, String.valueOf(Helper.readTextFile(log)), "a refused form logs nothing");

		// u2 alone with one and free fits the limit; both are saved and the log names admin u1 and
		// modified user u2.
		PluginToolbox.processEditorForm(form("u2", "u2:one", "u2:free"));
		assertTrue(settings("u2").contains("plugin_free=true") && settings("u2").contains("plugin_one=true"));
		String oper = Helper.readTextFile(IMEnvBase.getEnv("LOG") + "/" + IMEnvBase.getEnv("LOG_OPER_FACILITY") + ".log");
		assertTrue(oper.matches("(?s).*userMODIFY ADMIN USER=\"u1\" MESSAGE=\"The plugin free was set to true.*USER_MODIFIED_USER=\"u2\".*"), oper);

		new File(IMEnvBase.getEnv("USERS_DATA") + "/u3").mkdirs();
		Helper.writeTextFile(IMEnvBase.getEnv("USERS_DATA") + "/u3/settings.cfg", "plugin_one=true\n");
		// u3 now holds one as well as u2, so the check reports the limit exceeded and creates the
		// admin message PluginLicenseProblem-one; once u3 gives it up the message is removed.
		assertTrue(PluginToolbox.isPluginExceedLimits("one", PluginToolbox.getPluginConfig(), true));
		assertTrue(IMMessage.exists("PluginLicenseProblem-one"));
		Helper.writeTextFile(IMEnvBase.getEnv("USERS_DATA") + "/u3/settings.cfg", "plugin_one=false\n");
		assertFalse(PluginToolbox.isPluginExceedLimits("one", PluginToolbox.getPluginConfig(), true));
		assertFalse(IMMessage.exists("PluginLicenseProblem-one"));

		IMRequest main = form("u1", "u1:free");
		// The main form field for free is named without a user part, and checking it marks free as
		// handled per user in pluginsPerUser.cfg.
		main.getValues().setProperty("fPluginX" + Helper.encodeByRty("free"), "on");
		PluginToolbox.processMainPluginForm(main);
		assertTrue(Helper.readTextFile(IMEnvBase.getEnv("CONF") + "/pluginsPerUser.cfg").contains("free=true"));
		assertTrue(PluginToolbox.isPluginHandledSeparately("free"));
	}

	@Test
	void theViewersDownloadListByPlatformAndViewerVersion() {
		viewerVersion = "08.00.00.00";
		String x86 = PluginToolbox.getPluginsData(session(null), "x86", true);
		assertTrue(x86.startsWith("# PluginPath: /download/plugins/\r\n") && x86.contains("# PluginFile: free.dll\r\n# RealVersion: 1.2.3.4\n"), x86);
		assertTrue(x86.contains("# RealVersion: 2.0.0.0\n# MinViewerVersion: 07.03.00.00\n"), x86);
		String x64 = PluginToolbox.getPluginsData(session(null), "x64", true);
		// The x64 list takes free's version from x64/free.plv and leaves out One, which has no x64
		// version file.
		assertTrue(x64.contains("# RealVersion: 1.2.3.5") && !x64.contains("One"), x64);
		viewerVersion = "07.01.00.00";
		assertTrue(PluginToolbox.getPluginsData(session(null), "", true).contains("# RealVersion: 0.0.0.1\n"));
		// An unknown platform gives null and sets an ERROR response header naming it.
		assertNull(PluginToolbox.getPluginsData(session(null), "arm", true));
		assertEquals("Unknown 'platform' parameter:arm", headers.get("ERROR"));
	}
}
