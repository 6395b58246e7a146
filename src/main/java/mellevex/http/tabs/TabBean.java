/*
 * Renders the tab and subtab navigation bar and page header for JSP pages, and enforces the
 * product license that decides which pages and tabs may appear. A static initializer decodes and
 * RSA-decrypts the license file, checks the host address and the expiry date, and caches the
 * result in shared static fields. makeTabs reads a tab definition file into Tab and Subtab
 * objects, then drains them while applying user rights, license IDs and reference-server limits.
 * The session variables written by setSessionVariables are parsed again by hasLicense,
 * getLicenseList and checkUserLicense, so checkLicense must run before those reads.
 */
package mellevex.http.tabs;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.exception.IMLicenseException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomSrvToolbox;
import mellevex.jsputil.LdapToolbox;
import mellevex.jsputil.RedirectToolbox;
import mellevex.jsputil.StyleToolbox;
import mellevex.jsputil.TabToolbox;
import mellevex.util.Helper;
import mellevex.util.IMMessage;
import mellevex.util.LocalizedMessage;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.servlet.jsp.JspWriter;

public class TabBean {
	/**
	 * Bit values of the feature flags word decoded from the license; checks AND them against
	 * m_licInfo.getFlags().
	 */
	public static final int LICENSE_HIS_RIS = 0x001;
	public static final int LICENSE_QR = 0x002;
	public static final int LICENSE_ARCHIVE = 0x004;
	public static final int LICENSE_CD = 0x008;
	public static final int LICENSE_DICOM_PRINT = 0x010;
	public static final int LICENSE_SCHEDULER = 0x020;
	public static final int LICENSE_SCAN = 0x040;
	public static final int LICENSE_NOTIFY = 0x080;
	public static final int LICENSE_PREFETCH = 0x100;
	public static final int LICENSE_REPORT = 0x200;
	public static final int LICENSE_DICTATION = 0x400;
        public static final int LICENSE_CHANGE_PRODUCT_TYPE = 0x800;
        public static final int LICENSE_FAX = 0x1000;
        public static final int LICENSE_RADAR = 0x2000;
        /**
         * Features whose bit has the opposite meaning: a set bit turns the feature off, so
         * hasLicense reports them licensed only when the bit is clear.
         */
        private static final Set<Integer> REVERSE_FLAGS = new HashSet();

        static {
            REVERSE_FLAGS.add(new Integer(LICENSE_PREFETCH));
            REVERSE_FLAGS.add(new Integer(LICENSE_NOTIFY));
            REVERSE_FLAGS.add(new Integer(LICENSE_REPORT));
            REVERSE_FLAGS.add(new Integer(LICENSE_DICTATION));
            REVERSE_FLAGS.add(new Integer(LICENSE_CHANGE_PRODUCT_TYPE));
        }
        
	/**
	 * Filled once by readTabFile and emptied front first by nextTab while makeTabs renders the top
	 * row.
	 */
	private final Vector<Tab> vTabs = new Vector();
	/**
	 * Subtabs of the selected tab, or of the first tab when none is selected; makeTabs consumes
	 * them to build the second row.
	 */
	private Vector<Subtab> vSubtabs = new Vector();
	private Tab tab = null;
	private Subtab subtab = null;
	private boolean bHasSelected = false;

	/**
	 * Static, so the user limit is compared only once per class load, not once per request.
	 */
	private static boolean bUserLimitChecked = false;

	/**
	 * Millisecond deadline before which a cached "ok" result is reused without decoding the
	 * license again.
	 */
	private static long lLicenseCheckTime = 0;
	/**
	 * Days after expiry during which the license still loads with a "gp" status.
	 */
	private static final int nLicenseGrace = 5;
	/**
	 * Once fewer than five days remain before expiry, the status changes from "ok" to "we".
	 */
	private static final int nLicenseReminder = -5;
	/**
	 * Positive means days past expiry, negative means days left, zero means the license has no
	 * expiry date.
	 */
	private static int nLicenseDays = 0;

	/**
	 * Maps page paths, written without a leading slash, to the feature bit each page needs.
	 */
	private static Map<String, Integer> prLicensedPages = new HashMap<String, Integer>();
	static {
		prLicensedPages.put("cd/burncd.jsp", new Integer(LICENSE_CD));
		prLicensedPages.put("archive/index.jsp", new Integer(LICENSE_ARCHIVE));
		prLicensedPages.put("archive/rules.jsp", new Integer(LICENSE_ARCHIVE));
		prLicensedPages.put("qr/index.jsp", new Integer(LICENSE_QR));
		prLicensedPages.put("scheduler/orders.jsp", new Integer(LICENSE_SCHEDULER));
		prLicensedPages.put("scheduler/patients.jsp", new Integer(LICENSE_SCHEDULER));
		prLicensedPages.put("scheduler/devices.jsp", new Integer(LICENSE_SCHEDULER));
		prLicensedPages.put("scheduler/facilities.jsp", new Integer(LICENSE_SCHEDULER));
		prLicensedPages.put("scheduler/admin.jsp", new Integer(LICENSE_SCHEDULER));
		prLicensedPages.put("scheduler/insurers.jsp", new Integer(LICENSE_SCHEDULER));
		prLicensedPages.put("scheduler/procedures.jsp", new Integer(LICENSE_SCHEDULER));
		prLicensedPages.put("scheduler/referrers.jsp", new Integer(LICENSE_SCHEDULER));
		prLicensedPages.put("scheduler/ICD9.jsp", new Integer(LICENSE_SCHEDULER));
	}
	private static String SCHEME = "light";
	private static Properties COLORS;
	/**
	 * Starts as "over5" with flags -1, so every bit reads as set until a decode succeeds.
	 */
	private static LicenseInfo m_licInfo = new LicenseInfo("over5", 0, 0, -1, 0, 0);

	/**
	 * m_studyVolume holds a tenth of last month's study count and is recomputed at most once per
	 * day, after m_calcVolumeTime passes.
	 */
	private static long m_calcVolumeTime = 0L;
	private static int m_studyVolume = 0;

        private static HashSet<String> m_nonDbOnlyPages;
        
        static {
            m_nonDbOnlyPages = new HashSet<String>();
            try {
                // When the configuration lookup throws, the order pages are not added and only the
                // archive pages below are blocked.
                boolean isMulticluster = DotcomConfig.selfDevice().hasMultipleClusters();
                if (isMulticluster) {
                    m_nonDbOnlyPages.add("/cases/edit.jsp?cOrder=true");
                    m_nonDbOnlyPages.add("/cases/orders.jsp");
                }
            }catch(Exception e){
                Helper.DEBUG("TabBean",Helper.throwable2String(e));
            }
            
            m_nonDbOnlyPages.add("/archive/rules.jsp");
            m_nonDbOnlyPages.add("/archive/dicomdir.jsp");
        }

	static {
		COLORS = new Properties();
		try {
			// If the scheme file is missing or unreadable, the catch below supplies four default
			// colors instead.
			FileInputStream fip = new FileInputStream(IMEnvBase.getEnv("MAIN_HOME") + "/def" + SCHEME + ".prp");
			COLORS.load(fip);
			fip.close();
		} catch (Throwable th) {
			COLORS.setProperty("BgColor", "#FFFFFF");
			COLORS.setProperty("SelTxtColor", "#FFFFFF");
			COLORS.setProperty("UnselTxtColor", "#000000");
			COLORS.setProperty("UnselBgColor", "#FFF4B3");
		}
	}

	protected static final boolean DEBUG = true;
	protected static Syslog m_logger = new Syslog("TabBean", 0, IMEnvBase.getEnv("LOG_FACILITY"));

	protected static void DEBUG(String msg) {
		m_logger.syslog(7, msg);
	}

	public static int getDeviceCount() {
		return m_licInfo.getDeviceCount();
	}

	public static boolean hasSchedulerLicense() {
		return (m_licInfo.getFlags() & LICENSE_SCHEDULER) != 0;
	}

	/**
	 * For example, with flags 0x280, hasLicense(LICENSE_REPORT) is false because the bit is set
	 * and REPORT is reversed, while hasLicense(LICENSE_ARCHIVE) is also false because bit 0x004 is
	 * clear.
	 */
	public static boolean hasLicense(int nFeature) {
		if (REVERSE_FLAGS.contains(new Integer(nFeature))) {
			return (m_licInfo.getFlags() & nFeature) == 0;
		} else {
			return (m_licInfo.getFlags() & nFeature) != 0;
		}
	}

	/**
	 * A leading slash is dropped so "/qr/index.jsp" finds the "qr/index.jsp" entry; pages not in
	 * the map are always allowed.
	 */
	public static boolean isPageLicenseEnabled(String pageName) {
		if(pageName.startsWith("/")) {
			pageName = pageName.substring(1);
		}
		if(prLicensedPages.containsKey(pageName)) {
			return hasLicense(prLicensedPages.get(pageName).intValue());
		} else {
			return true;
		}
	}

	/**
	 * Removes the head of vTabs and makes it the current tab; the getters below then read that tab
	 * and return null or false once vTabs is empty.
	 */
	private boolean nextTab() {
		if (vTabs.isEmpty()) {
			return false;
		}
		this.tab = vTabs.firstElement();
		vTabs.removeElementAt(0);
		return true;
	}

	private String getTabTitle() {
		if (this.tab == null) {
			return null;
		}
		return tab.getTitle();
	}

	private String getTabLink() {
		if (this.tab == null) {
			return null;
		}
		return tab.getLink();
	}

	private String getTabPriv() {
		if (this.tab == null) {
			return null;
		}
		return tab.getPriv();
	}

	private boolean isTabSelected() {
		if (this.tab == null) {
			return false;
		}
		return tab.isSelected();
	}

	public int getFlags() {
		return m_licInfo.getFlags();
	}

	/**
	 * Checks a privilege string against the user's rights letters and license IDs. Segments such
	 * as "#512#" require that license ID in list_licenseIDs, and "#!512#" requires its absence;
	 * either one fails at once. Every other character is a rights letter, optionally prefixed by
	 * '!' for negation. Example: tabPriv "#512#a!b" passes only if "#512#" is listed,
	 * registryRights contains 'a' and does not contain 'b'. A null registryRights passes only a
	 * null tabPriv.
	 */
	public static boolean hasRight(String tabPriv, String registryRights, List<String> list_licenseIDs) {
		// hasStar is computed before the null test, and "X".equals(null) is simply false.
		boolean hasStar = "X".equals(registryRights);
		if (registryRights == null) {
			return tabPriv == null;
		}
		if (tabPriv == null) {
			return true;
		}
		boolean bNegation = false;
		boolean bInPrivFailed = false, bHasRights = false;
		for (int i = 0; i < tabPriv.length(); i++) {
			if ('#' == tabPriv.charAt(i)) {
				int j = tabPriv.indexOf('#', i + 1);
				if (-1 == j) {
					throw new RuntimeException("TabRights parsing error: TabPriv=" + tabPriv);
				}
				if ('!' == tabPriv.charAt(i + 1)) {
					// The substring begins after "#!" and keeps the closing '#', so prefixing "#"
					// rebuilds the same "#n#" form that getLicenseList produces.
					if (-1 != list_licenseIDs.indexOf("#" + tabPriv.substring(i + 2, j + 1))) {
						return false;
					}
				} else {
					if (-1 == list_licenseIDs.indexOf(tabPriv.substring(i, j + 1))) {
						return false;
					}
				}
				// Jumps to the closing '#'; the loop's i++ then moves past it.
				i = j;
				continue;
			}
			bHasRights = true;
			char ch = tabPriv.charAt(i);
			bNegation = (ch == '!');
			if (bNegation) {
				ch = tabPriv.charAt(++i);
			}
			// '*' matches any rights except the plain "X" rights
			if ((-1 != registryRights.indexOf(ch)) || ((ch == '*') && !hasStar)) {
				// A negated letter that is present, or an unnegated one that is missing, marks the
				// check failed; the loop keeps scanning so later license segments can still return
				// false.
				if (bNegation) {
					bInPrivFailed = true;
				}
			} else {
				if (!bNegation) {
					bInPrivFailed = true;
				}
			}
		}
		// A string made only of license segments that all passed has no rights letters, so it
		// succeeds without any letter test.
		return !bInPrivFailed || (bHasRights == false);

	}

	/**
	 * Inserts a blank subtab just before the last remaining entry, so a subtab skipped in makeTabs
	 * leaves an empty cell near the end and the row still fills eight slots.
	 */
	private void putBackEmptySubtab() {
		if (vSubtabs.isEmpty()) {
			return;
		}
		int last = vSubtabs.size() - 1;
		Subtab t = new Subtab("", "", null);
		vSubtabs.insertElementAt(t, last);
	}

	/**
	 * When the list is exhausted, a fresh blank subtab is returned, so the eight-cell loop in
	 * makeTabs never runs out.
	 */
	private Subtab takeFirstSubtab() {
		if (vSubtabs.isEmpty()) {
			subtab = new Subtab("", "", null);
			return subtab;
		}
		subtab = vSubtabs.firstElement();
		vSubtabs.removeElementAt(0);
		return subtab;
	}

	/**
	 * Parses the tab file: one global line, then exactly eight tab lines, each followed by eight
	 * subtab lines unless the tab title is empty. A tab is selected when any of its subtabs'
	 * undecoded links equals SelectPage. The tab's own link becomes the first subtab link that the
	 * user has rights to.
	 */
	private void readTabFile(String rights, List<String> list_licenseIDs, String strFile, String SelectPage) throws IOException {
		FileInputStream stream = new FileInputStream(strFile);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			StreamTokenizer st = new StreamTokenizer(reader);
			// After resetSyntax every character is ordinary; the calls below make letters, digits,
			// space and the listed punctuation word characters, so only ':' and line ends split
			// tokens.
			st.resetSyntax();
			st.wordChars(97, 122);
			st.wordChars(65, 90);
			st.wordChars(48, 57);
			st.wordChars(46, 46);
			st.wordChars(47, 47);
			st.wordChars(95, 95);
			st.wordChars(32, 32);
			st.wordChars(38, 38);
			st.wordChars(42, 42);
			st.wordChars(35, 35);
			st.wordChars(59, 59);
			st.wordChars(61, 61);
			st.wordChars(63, 63);
			st.wordChars(37, 37);
			st.wordChars(33, 33);
			st.ordinaryChar(58);
			readGlobalParamLine(st);
			// The count of eight matches the eight cells makeTabs renders per row, so a file with
			// fewer tab blocks fails while tokenizing.
			for (int i = 0; i < 8; i++) {
				boolean subtabChanged = false;
				this.tab = readTabLine(st);
				boolean bAnySelected = false;
				for (int j = 0; (!"".equals(tab.getTitle())) && (j < 8); j++) {
					subtab = readSubtabLine(st);
					boolean bSel = SelectPage.equals(subtab.getLink());
					subtab.setSelected(bSel);
					bAnySelected |= subtab.isSelected();
					subtab.decodeLink();
					if (!subtabChanged && subtab.hasRight(rights, list_licenseIDs)) {
						tab.setLink(subtab.getLink());
						subtabChanged = true;
					}
					tab.addSubtab(subtab);
				}
				bHasSelected |= bAnySelected;
				tab.setSelected(bAnySelected);
				if (tab.isSelected()) {
					// Keeps the selected tab's subtab list as the second-row source.
					vSubtabs = tab.getSubtabs();
				}
				vTabs.addElement(tab);
			}
		} finally {
			stream.close();
		}
		this.tab = null;
		this.subtab = null;
		// With no selected tab, the first tab's subtabs are shown instead.
		if (!bHasSelected) {
			vSubtabs = vTabs.firstElement().getSubtabs();
		}
	}

	/**
	 * Discards the first four tokens of the file without interpreting them.
	 */
	private void readGlobalParamLine(StreamTokenizer st) throws IOException {
		st.nextToken();
		st.nextToken();
		st.nextToken();
		st.nextToken();
	}

	/**
	 * A tab line reads "image:title" or ":title", optionally followed by ":link"; the image word
	 * is present only when the first token is a word.
	 */
	private Tab readTabLine(StreamTokenizer st) throws IOException {
		String img = "";
		if (StreamTokenizer.TT_WORD == st.nextToken()) {
			img = st.sval;
			st.nextToken();
		}
		st.nextToken();
		String newTitle = new String(st.sval);
		String newLink = null;
		// Line endings come back as '\n', which equals TT_EOL, so this detects a line with no link
		// part.
		if (StreamTokenizer.TT_EOL != st.nextToken()) {
			st.nextToken();
			newLink = st.sval;
			st.nextToken();
		}
		return new Tab(img, newTitle, newLink);
	}

	/**
	 * A subtab line reads "title:link:priv", where the link and priv parts are optional; a missing
	 * link leaves "" and a missing priv leaves null.
	 */
	private Subtab readSubtabLine(StreamTokenizer st) throws IOException {
		String newPriv = null;
		String newLink = "";
		st.nextToken();
		String newTitle = st.sval.trim();
		st.nextToken();
		if (StreamTokenizer.TT_EOL == st.nextToken()) {
			return new Subtab(newTitle, newLink, newPriv);
		}
		newLink = st.sval;
		if (StreamTokenizer.TT_EOL != st.nextToken()) {
			st.nextToken();
			newPriv = st.sval;
			st.nextToken();
		}
		return new Subtab(newTitle, newLink, newPriv);
	}

	/**
	 * Unlike writeHeader, this static variant skips the license check and always writes the style
	 * block.
	 */
	public static void writeIMHeader(IMSession session, String imageSuffix) throws IOException, IMException {
		_writeHeader(session, imageSuffix, true);
	}

	public void writeHeader(IMSession session, String imageSuffix) throws IOException, IMException {
		writeHeader(session, imageSuffix, false, true);
	}

	public void writeHeader(IMSession session, String imageSuffix, boolean checkLicensePage) throws IOException, IMException {
		writeHeader(session, imageSuffix, checkLicensePage, true);
	}

	/**
	 * Runs checkLicense first, so an invalid license throws before any header HTML is written.
	 */
	public void writeHeader(IMSession session, String imageSuffix, boolean checkLicensePage, boolean bStyleOnly) throws IOException, IMException {
		checkLicense(session, checkLicensePage);
		_writeHeader(session, imageSuffix, bStyleOnly);
	}

	/**
	 * Session flag ensures the table style block is emitted at most once per session.
	 */
	public static void writeStyleOnly(IMSession session) throws IOException {
		if (session.isStyleWritten) {
			return;
		}
		session.out.println(StyleToolbox.getStylePart(session, "tableStyles"));
		session.isStyleWritten = true;
	}

	private static final String[] IMAGEPOSTFIXES = new String[] { ".png", ".gif" };

	/**
	 * Looks first in MAIN_DATA for image plus ".png" then ".gif", then applies the Message Center
	 * banner rule, and finally checks MAIN_HOME/img with the component type prefix; it returns ""
	 * when nothing matches.
	 */
	public static String getImageURL(String image) {
		String dataDir = IMEnvBase.getEnv("MAIN_DATA");
		String imgDir = IMEnvBase.getEnv("MAIN_HOME") + "/img";
		for (String postfix : IMAGEPOSTFIXES) {
			if ((new File(dataDir + "/" + image + postfix)).exists()) {
				return "/main/data/" + image + postfix;
			}
		}
		// special handling for Message Center banner: an edition banner
		// for the product type is used
		if (image.startsWith("MessageCenter") && (IMEnv.getCompPrefix().length() == 0)) {
			return "/main/img/EditionBanner." + DicomSrvToolbox.getShortProductType() + ".png";
		}
		for (String postfix : IMAGEPOSTFIXES) {
			if ((new File(imgDir + "/" + image + IMEnv.getCompTypePrefix() + postfix)).exists()) {
				return "/main/img/" + image + IMEnv.getCompTypePrefix() + postfix;
			}
		}

		return "";
	}

	/**
	 * When bStyleOnly is set, the style block is written and cells keep default alignment;
	 * otherwise, cells get valign center and no style is written here.
	 */
	private static void _writeHeader(IMSession session, String imageSuffix, boolean bStyleOnly) throws IOException {
		JspWriter out = session.out;
		String align = "";
		if (bStyleOnly) {
			TabBean.writeStyleOnly(session);
		} else {
			align = " valign=\"center\"";
		}
		// Print-friendly pages stop after the style, without logos.
		if ("true".equals(session.request.getParameter("cPrintFriendly"))) {
			return;
		}
		out.println("<TABLE border=0 cellpadding=0 cellspacing=0 width=\"100%\"><TR>");
		out.print("<TD align=\"left\"" + align + ">");
		out.print("<img src=\"" + getImageURL("logo" + imageSuffix) + "\">");
		out.println("</TD>");
		out.print("<TD align=\"right\"" + align + ">");
		out.print("<img src=\"" + getImageURL("MessageCenter" + imageSuffix) + "\" width=\"500\" height=\"50\">");
		out.println("</TD>");
		out.print("<TD width=\"69\" align=\"right\"" + align + ">");
		out.print("<img src=\"" + getImageURL(imageSuffix + "Logo") + "\" width=\"60\" height=\"60\">");
		out.println("</TD></TR></TABLE><BR>");
	}

	/**
	 * Builds an HTML-separated listing for display, with "null" for a null array.
	 */
	public static String array2String(Object[] array) {
		if (array == null) {
			return "null";
		}
		String result = "length=" + array.length + "\n";
		for (int i = 0; i < array.length; i++) {
			result += (array[i] + "<br>\n");
		}
		return result;
	}

	/**
	 * Archive counts as present when either the archive server list or the enterprise archive list
	 * is non-empty.
	 */
	public static boolean hasArchive() {
		DotcomConfig config = DotcomConfig.getConfig();
		if (config == null) {
			return false;
		}
		if (!config.getArchiveServers().isEmpty()) {
			return true;
		}
		if (!config.getEnterpriseArchives(false).isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * An empty or null id always passes. Otherwise, the cached flags are walked one power of two
	 * at a time; for example, with flags 0x204, id "512" passes, and id "4" passes only if
	 * hasArchive() is true. With flags -1 the loop does not run, so only "0" can pass, and only
	 * for non-LDAP registrations.
	 */
	public boolean hasLicense(IMSession session, String id) throws IMException, IOException, SQLException {
		if ((id == null) || (id.length() == 0)) {
			return true;
		}
		checkLicense(session, false);

		// CTFlags was stored as a decimal string by setSessionVariables during checkLicense.
		int flags = Integer.parseInt(session.sessionVariables.getProperty("CTFlags"));
		for (int i = 1; i <= flags; i *= 2) {
			if ((i & flags) != 0) {
				if (id.equals("" + i)) {
					if (i == LICENSE_ARCHIVE && !hasArchive()) {
						return false;
					} else {
						return true;
					}
				}
			}
		}
		if ((!LdapToolbox.isLdap(session.regID)) && (id.equals("0"))) {
			return true;
		}
		return false;
	}

	/**
	 * Produces tokens like "#32#" in the same form hasRight expects. For example, flags 0x021 give
	 * "#1#" and "#32#", plus "#0#" when the registration is not LDAP. Parent sessions return the
	 * parent list whenever one exists.
	 */
	public static List<String> getLicenseList(IMSession session) throws IMException, SQLException {
		checkLicense(session, false);
		if (session.isParentSession) {
			@SuppressWarnings("unchecked")
			List<String> list = IMSession.getParentLicenseList();
			if (list != null) {
				return list;
			}
		}

		int flags = Integer.parseInt(session.sessionVariables.getProperty("CTFlags"));
		List<String> list = new ArrayList();
		for (int i = 1; i <= flags; i *= 2) {
			if (0 < (i & flags)) {
				if (i == LICENSE_ARCHIVE && !hasArchive()) {
					continue;
				} else {
					list.add("#" + i + "#");
				}
			}
		}

		if (!LdapToolbox.isLdap(session.regID)) {
			list.add("#0#");
		}
		return list;
	}

	/**
	 * Order matters here: the license list and the style are prepared, the user limit is checked
	 * once, page licensing can throw before any output, then the header is written, and
	 * print-friendly mode stops before the tabs. The top row shows permitted tabs padded to eight
	 * cells, and the second row shows eight subtab cells. Pending popup messages follow.
	 */
	public void makeTabs(IMSession session, String selectPage, String imageSuffix) throws IOException, IMException, SQLException {
		String referrer = RedirectToolbox.getReferringHost(session);
		// A Database process mode marks a reference server, where pages in m_nonDbOnlyPages are
		// hidden or refused.
		boolean isDatabase = "Database".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "ProcessMode"));
		if (session.isParentSession) {
			isDatabase = DotcomConfig.isParentDbOnly();
		}
		List<String> list_licenseIDs = getLicenseList(session);
		writeStyleOnly(session);
		if (!bUserLimitChecked) {
			checkUserLicense(session);
		}

		int nFlags = 0;
		// Both the requested select page and the actual request URI, minus its leading slash,
		// contribute required bits, and all of them must be set.
		if (prLicensedPages.containsKey(selectPage)) {
			nFlags = prLicensedPages.get(selectPage).intValue();
		}
		String uri = session.request.getRequestURI().substring(1);
		if (prLicensedPages.containsKey(uri)) {
			nFlags |= prLicensedPages.get(uri).intValue();
		}
		if ((m_licInfo.getFlags() & nFlags) != nFlags) {
			throw new IMGeneralException("This component is not licensed", "index.jsp", "No license", "/index.jsp");
		}

		JspWriter out = session.out;
		String strHome = IMEnvBase.getEnv("MAIN_HOME");
		String strData = IMEnvBase.getEnv("MAIN_DATA");
		writeHeader(session, imageSuffix);
		if ("true".equals(session.request.getParameter("cPrintFriendly"))) {
			return;
		}
		session.sessionVariables.setProperty("usetabs", "true");
		out.println("<TABLE width=\"100%\" cellpadding=0 cellspacing=0 border=0 id=\"IMTabs\"><TR>");
                int i = 1;
		try {
			// Lookup order is MAIN_DATA/tabs<prefix>.txt, MAIN_DATA/tabs.txt,
			// MAIN_HOME/tabs<prefix>.txt, and finally MAIN_HOME/tabs.txt.
			File fit = null;
			fit = new File(strData + "/tabs" + IMEnv.getCompTypePrefix() + ".txt");

			if (!fit.exists()) {
				fit = new File(strData + "/tabs.txt");
			}
			if (!fit.exists()) {
				fit = new File(strHome + "/tabs" + IMEnv.getCompTypePrefix() + ".txt");
			}

			if (fit.exists()) {
				readTabFile(session.regRights, list_licenseIDs, fit.getAbsolutePath(), selectPage);
			} else {
				readTabFile(session.regRights, list_licenseIDs, strHome + "/tabs.txt", selectPage);
			}

		} catch (Exception r) {
			out.print("<span class=FontErrorLight>!!! Tab Exception(s): <br>Message:");
			out.println(r.getMessage() + "<br></span>");
		}
                
		while (nextTab()) {
			boolean bBlank = getTabTitle().equals("");
			boolean hasRight = hasRight(getTabPriv(), session.regRights, list_licenseIDs);
			boolean isNondbPage = isDatabase && m_nonDbOnlyPages.contains(getTabLink());
			boolean bSkip = bBlank || !hasRight || isNondbPage;
			// Reaching the selected tab without rights, or on a reference server, aborts the page
			// rather than hiding it.
			if (isTabSelected() && !hasRight) {
				throw new IMGeneralException(LocalizedMessage.getSimpleMessage("NO_PERMISSION_TO_THIS_PAGE"), "index.jsp", LocalizedMessage.getSimpleMessage("NO_RIGHTS"), "/index.jsp");
			}
			if (isTabSelected() && isNondbPage) {
				throw new IMGeneralException("This feature is not available on reference servers.", "index.jsp", "Feature is disbaled on reference server", "/index.jsp");
			}
			if (bSkip) {
				continue;
			}
			String strTitle = getTabTitle();
                        try{
                            // Titles are looked up as "tab" plus the title without spaces; when
                            // the lookup throws, the raw title is kept.
                            strTitle = LocalizedMessage.getSimpleMessage("tab"+ strTitle.replace(" ", ""));
                        }catch(Throwable e){
                        }
			if (isTabSelected()) {
				out.print("<TD class=Tab><table cellspacing=0 cellpadding=0 class=FieldBlock><tr>\n");
				out.print(" <TD class=TabSelLeftTop></TD>");
				out.print("<TD class=TabSelCenterTop></TD>");
				out.print("<TD class=TabSelRightTop></TD>\n");
				out.print("</TR><TR>\n");
				out.print(" <TD class=TabSelLeftMid></TD>");
				out.print("<TD class=TabSelCenterMid>" + strTitle + "</TD>");
				out.print("<TD class=TabSelRightMid></TD>\n");
				out.print("</TR><TR>\n");
				out.print(" <TD class=TabSelLeftBot></TD>");
				out.print("<TD class=TabSelCenterMid></TD>");
				out.print("<TD class=TabSelRightBot></TD>\n");
				out.print("</TR></table></td>\n");
			} else {
				out.print("<TD class=Tab><A class=NonSel href=\"" + referrer + getTabLink() + "\">");
				
                                out.println(strTitle + "</A></TD>");
			}
                        i++;
		}
                // i starts at 1 and counts rendered tabs, so after n tabs this adds 8 - n filler
                // cells.
                for (;i<=8; i++){
                        out.print("<TD class=Tab>");
                        out.println("&nbsp;</TD>");
                }
		out.println("</TR><TR>");
		int i1;
		for (i1 = 0; i1 < 8; i1++) {
			// Loops until the current subtab may be shown. A selected subtab must pass the rights
			// and reference-server checks or the page is refused; an unshowable, unselected one is
			// dropped and replaced by a blank near the end.
			do {
				takeFirstSubtab();
				boolean hasRight = subtab.hasRight(session.regRights, list_licenseIDs);
				boolean isNondbPage = isDatabase && m_nonDbOnlyPages.contains(subtab.getLink());
				if (subtab.isSelected()) {
					if (!hasRight) {
						throw new IMGeneralException(LocalizedMessage.getSimpleMessage("NO_PERMISSION_TO_THIS_PAGE"), "index.jsp", LocalizedMessage.getSimpleMessage("NO_RIGHTS"), "/index.jsp");
					}
					if (isNondbPage) {
						throw new IMGeneralException("This feature is not available on reference servers.", "index.jsp", "Feature is disbaled on reference server", "/index.jsp");
					}
					break;
				}
				if (hasRight && !isNondbPage) {
					break;
				}
				putBackEmptySubtab();
			} while (true);
			out.print("<TD class=SubTab>");
			// Spaces are removed and dots become spaces, so "Study.List" displays as "Study List"
			// when no localized text exists.
			String strTitle = subtab.getTitle().replace(" ", "").replace(".", " ");
                         try{
                            strTitle = LocalizedMessage.getSimpleMessage("tab"+ strTitle.replace(" ", ""));
                        }catch(Throwable e){
                        }
			if (strTitle.length() == 0) {
				out.print("&nbsp;");
			} else if (subtab.isSelected()) {
				out.print("<A class=Sel href=\"" + referrer + subtab.getLink() + "\">" + strTitle + "</A>");
			} else {
				String link = subtab.getLink();
				if (link.charAt(1) == '*') {
					if (session.regID == null) {
						out.println("&nbsp;</TD>");
						continue;
					}
					link = "javascript:IMpopupHelp('" + referrer + "/" + link.substring(2) + "' , 'IM_Help');";
				} else {
					link = referrer + link;
				}
				out.print("<A class=NonSel href=\"" + link + "\">" + strTitle + "</A>");
			}
			out.println("</TD>");
		}
		out.println("</TR></TABLE>");
		String[] files = IMMessage.listMessageFiles();
		IMMessage tmpMsg = new IMMessage();
		boolean popupExists = false;
		for (i1 = 0; i1 < files.length; i1++) {
			// Each file name has its last four characters removed before loading.
			tmpMsg.load(files[i1].substring(0, files[i1].length() - 4));
			if (!tmpMsg.shouldShow(session.regID, session.regGroup)) {
				continue;
			}
			out.println(tmpMsg.getMessageHTML(session));
			popupExists = true;
		}
		if (popupExists) {
			TabToolbox.writeIMpopup(out);
		}
		// Users whose rights contain '@' are warned when the server is not registered.
		if ((session != null) && (session.regRights != null) && (session.regRights.indexOf("@") > -1) && (!DicomSrvToolbox.isServerRegistered())) {
			out.println(IMMessage.getPlainMessageHTML("<h1><font color=red><center>" + LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_NOTREGISTERED") + "<br>" + LocalizedMessage.getSimpleMessage("REGISTRATION_ASK") + "</center></font></h1>"));
		}
	}

	/**
	 * Maps a signed byte to 0..255, for example (byte)0xF0, which is -16, becomes 240.
	 */
	private static int toUnsigned(byte b) {
		return (b < 0) ? (256 + (int) b) : ((int) b);
	}

	/**
	 * A null session, as in the static initializer call, is skipped; the values go into the cache
	 * only.
	 */
	public static void setSessionVariables(IMSession session, LicenseInfo li) {
		if (session != null) {
			session.sessionVariables.setProperty("CT", li.getCt());
			session.sessionVariables.setProperty("CTUserCount", "" + li.getUserCount());
			session.sessionVariables.setProperty("CTDeviceCount", "" + li.getDeviceCount());
			session.sessionVariables.setProperty("CTFlags", "" + li.getFlags());
			session.sessionVariables.setProperty("CTStudyCount", "" + li.getStudyCount());
			session.sessionVariables.setProperty("CTOrderCount", "" + li.getOrderCount());
		}
	}

	/**
	 * Returns cached license values until the hourly deadline passes, unless checkEveryTime is set
	 * or the cached status does not begin with "ok". Otherwise, it decodes CONF/.ct, verifies the
	 * host address, expiry and clock tampering, and replaces m_licInfo. Any failure marks active
	 * sessions and throws IMLicenseException.
	 */
	public static void checkLicense(IMSession session, boolean checkEveryTime) throws IMException {
		Helper.DEBUG("CheckLicense runs 0");
		long time;
		long MesecInMillis = 86400000;
		time = System.currentTimeMillis();
		if ((time < lLicenseCheckTime) && (checkEveryTime == false) && (m_licInfo.getCt().startsWith("ok"))) {
			setSessionVariables(session, m_licInfo);
			return;
		}
		Helper.DEBUG("CheckLicense runs 1");
		// check again after one hour
		lLicenseCheckTime = time + 3600000L;
		String strHome = IMEnvBase.getEnv("CONF");
		String str = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+-";

		// The interned literal serves as a lock shared by every caller. Since the deadline was
		// just moved an hour ahead, this repeated test normally passes on time alone, so work
		// continues only for checkEveryTime or a status not starting with "ok".
		synchronized (str) {
			if ((time < lLicenseCheckTime) && (checkEveryTime == false) && (m_licInfo.getCt().startsWith("ok"))) {
				setSessionVariables(session, m_licInfo);
				return;
			}
			Helper.DEBUG("CheckLicense runs 2");
			String ct = "over5";
			int userCount = 0;
			int deviceCount = 0;
			int studyCount = 0;
			int orderCount = 0;
			int flags = -1;
			boolean hasFutureStudy = false;
			try {
				if (IMEnv.getDB() != null) {
					int tryTimes = 10;
					// Sets how many recent studies to skip when looking for future dates: at least
					// 10, or a tenth of last month's count; for example, 250 studies give tryTimes
					// 25.
					int volume = m_studyVolume;
					if (time >= m_calcVolumeTime) {
						m_calcVolumeTime = time + MesecInMillis;
						GregorianCalendar earlyDate = new GregorianCalendar();
						earlyDate.add(Calendar.MONTH, -1);
						String startDate = Helper.calcDayStr(earlyDate);
						String strQuery = "select count(*) from Dcstudy use index (xxDATETIME) where MAINST>=0 and THEDATE > '" + startDate + "'";
						Helper.DEBUG("volume query:" + strQuery);
						PreparedStatement ps0 = IMEnv.getDB().prepareStatement(strQuery);
						ResultSet rs0 = ps0.executeQuery();
						while (rs0.next()) {
							volume = rs0.getInt(1) / 10;
							Helper.DEBUG("volume result:" + volume);
							m_studyVolume = volume;
						}
					}
					if (tryTimes < volume) {
						tryTimes = volume;
					}
					String strQuery = "select THEDATE from Dcstudy force index (xxDATETIME) where MAINST>=0 order by THEDATE desc limit " + tryTimes;
					Helper.DEBUG("future query:" + strQuery);
					PreparedStatement ps = IMEnv.getDB().prepareStatement(strQuery);
					ResultSet rs = ps.executeQuery();
					String date = "00000000";
					// Takes the tryTimes-th newest study date, and only when that many rows exist;
					// otherwise, date stays "00000000", so a few mistyped future dates do not
					// trigger the tamper check.
					if (rs.next()) {
						boolean reachedLimit = true;
						for (int i = 1; i < tryTimes; ++i) {
							if (!rs.next()) {
								reachedLimit = false;
								break;
							}
						}
						if (reachedLimit) {
							date = rs.getString(1);
						}
					}
					Helper.DEBUG("newestDate:" + date);
					if (date == null) {
						date = "00000000";
					}
					String beginDate = Helper.longToDate(time + MesecInMillis * 30);
					String endDate = Helper.longToDate(time + MesecInMillis * 365 * 4);
					// A study dated between 30 days and four years ahead suggests the system clock
					// was set back.
					if ((date.compareTo(beginDate) > 0) && (date.compareTo(endDate) < 0)) {
						hasFutureStudy = true;
						Helper.DEBUG("hasfuturestudy!");
					}
				}

				byte[] rsa = new byte[64];
				byte[] ll = new byte[86];
				int i, j, k, l;
				k = 0;
				byte[] bb = new byte[4];
				l = 0;
				byte[] ip_number = new byte[4];
				byte[] bdate = new byte[4];
				long date = 0;
				String dateString = "0";

				// Only characters found in the 64-symbol alphabet are kept, as 6-bit values;
				// anything else is ignored. More than 86 valid characters overflow ll and fail
				// through the catch.
				FileInputStream fstream = new FileInputStream(strHome + "/.ct");
				byte[] inBuf = new byte[512];
				// decode the base64 license file into `ll'
				while (l < (i = fstream.read(inBuf))) {
					for (j = 0; j < i; j++) {
						byte ch = (byte) inBuf[j];
						if (decode64[ch] != -1) {
							ll[k++] = (byte) decode64[ch];
						}
					}
				}
				fstream.close();
				int ll_size = k;
				if (ll_size != 86) {
					throw new Throwable("Illegal Length");
				}
				int q, r;
				// Each four 6-bit values are packed into three bytes, low bits first. For 86
				// values, 21 full groups give 63 bytes, and the two remaining values at 84 and 85
				// give the 64th byte.
				for (k = l = 0, q = 0, r = 0; q + 4 < ll_size; q += 4) {
					bb[0] = ll[q];
					bb[1] = ll[q + 1];
					bb[2] = ll[q + 2];
					bb[3] = ll[q + 3];
					rsa[r++] = (byte) ((bb[0] & 0x3f) | ((bb[1] & 03) << 6));
					rsa[r++] = (byte) (((bb[1] & 0x3c) >> 2) | ((bb[2] & 017) << 4));
					rsa[r++] = (byte) (((bb[2] & 0x30) >> 4) | ((bb[3] & 0x3f) << 2));
				}
				if (ll_size - q > 0) {
					bb[0] = ll[q];
				}
				if (ll_size - q > 1) {
					bb[1] = ll[q + 1];
					rsa[r++] = (byte) ((bb[0] & 0x3f) | ((bb[1] & 03) << 6));
				}
				if (ll_size - q > 2) {
					bb[2] = ll[q + 2];
					rsa[r++] = (byte) (((bb[1] & 0x3c) >> 2) | ((bb[2] & 017) << 4));
				}
				if (r != 64) {
					throw new Throwable("Illegal Certificate Length");
				}
				BigInteger mod_big = new BigInteger(modulus);
				BigInteger exp_big = new BigInteger(exponent);
				// Uses the Bouncy Castle provider, registered under "BC", with the key built from
				// modulus and exponent below.
				Cipher decrypt = Cipher.getInstance("RSA", "BC");
				KeyFactory fact = KeyFactory.getInstance("RSA", "BC");
				RSAPrivateKeySpec priv = new RSAPrivateKeySpec(mod_big, exp_big);
				decrypt.init(Cipher.DECRYPT_MODE, fact.generatePrivate(priv));
				byte[] results = decrypt.doFinal(rsa);
				int offset0 = 0;
				int voo = 0;
				// A three-character marker at one of two positions picks the record layout: offset
				// 11 with the version read from byte 26, offset 46 with version -1, or otherwise
				// offset 55 with version -2.
				if (('p' == (char) results[23]) && ('b' == (char) results[24]) && ('o' == (char) results[25])) {
					offset0 = 11;
					voo = results[26];
				} else if (('p' == (char) results[58]) && ('b' == (char) results[59]) && ('l' == (char) results[60])) {
					voo = -1;
					offset0 = 46;
				} else {
					voo = -2;
					offset0 = 55;
				}
				ip_number[0] = results[offset0 + 0];
				ip_number[1] = results[offset0 + 1];
				ip_number[2] = results[offset0 + 2];
				ip_number[3] = results[offset0 + 3];
				// Check the IP address
				byte[] server_ip_raw = InetAddress.getLocalHost().getAddress();
				// All four address bytes must match the local host, except that a licensed last
				// byte of 0 accepts any last byte.
				for (k = 0; k < server_ip_raw.length; k++) {
					if (server_ip_raw[k] != ip_number[k]) {
						if ((k != 3) || (ip_number[k] != 0)) {
							throw new Throwable("IP Address doesn't match");
						}
					}
				}
				bdate[0] = results[offset0 + 4];
				bdate[1] = results[offset0 + 5];
				bdate[2] = results[offset0 + 6];
				bdate[3] = results[offset0 + 7];

				// logic for date: if given date is expired by not more than 5
				// days, than load, but annoy user
				for (k = 3; k >= 0; k--) {
					// The four bytes form a little-endian count of seconds since the epoch,
					// compared with the current time in seconds.
					date = 256 * date + toUnsigned(bdate[k]);
				}
				if (date != 0) {
					long actualdate = System.currentTimeMillis() / 1000;
					if (actualdate > date) {
						// For example, two days past expiry gives 172800 / 86400 + 1 = 3 days,
						// which is within grace.
						int days = (int) (((actualdate - date) / 86400) + 1);
						dateString = String.valueOf(days);
						// gracePeriod
						if (days > nLicenseGrace) {
							throw new Throwable("License Expired: " + days + "<BR>");
						}
						nLicenseDays = days;
					} else {
						// For example, 864000 seconds left gives 11 days, stored as -11.
						int days = (int) (((date - actualdate) / 86400) + 1);
						dateString = "-" + String.valueOf(days);
						nLicenseDays = -days;
					}
				} else {
					dateString = "-0";
					nLicenseDays = 0;
				}

				// Counts are little-endian, and the layout version decides which fields exist.
				// User count uses four bytes below version 2 and two bytes otherwise, with none at
				// version -2. Devices start at version 1, flags at version 0, studies at version 3
				// and orders at version 4. For versions below 0, flags stays -1, meaning every bit
				// is set.
				if (voo >= -1) {
					if (voo < 2) {
						userCount = 256 * userCount + toUnsigned(results[offset0 + 11]);
						userCount = 256 * userCount + toUnsigned(results[offset0 + 10]);
					}
					userCount = 256 * userCount + toUnsigned(results[offset0 + 9]);
					userCount = 256 * userCount + toUnsigned(results[offset0 + 8]);
				}
				if (voo >= 1) {
					deviceCount = toUnsigned(results[offset0 + 19]);
				}

				if (voo >= 0) {
					flags = 0;
					flags = 256 * flags + toUnsigned(results[offset0 + 18]);
					flags = 256 * flags + toUnsigned(results[offset0 + 17]);
					flags = 256 * flags + toUnsigned(results[offset0 + 16]);
					if (voo < 1) {
						flags |= LICENSE_DICOM_PRINT;
					}
				}

				if (voo >= 3) {
					studyCount = 256 * studyCount + toUnsigned(results[offset0 + 23]);
					studyCount = 256 * studyCount + toUnsigned(results[offset0 + 22]);
					studyCount = 256 * studyCount + toUnsigned(results[offset0 + 21]);
					studyCount = 256 * studyCount + toUnsigned(results[offset0 + 20]);
				}

				if (voo >= 4) {
					orderCount = 256 * orderCount + toUnsigned(results[offset0 + 27]);
					orderCount = 256 * orderCount + toUnsigned(results[offset0 + 26]);
					orderCount = 256 * orderCount + toUnsigned(results[offset0 + 25]);
					orderCount = 256 * orderCount + toUnsigned(results[offset0 + 24]);
				}
				// Any license with an expiry date fails when future-dated studies were found.
				if (nLicenseDays != 0 && hasFutureStudy) {
					throw new Throwable("Illegal Time Tampering");
				}
				// Example statuses: no expiry gives "ok-0", 11 days left gives "ok-11", 4 days
				// left gives "we-4", 3 days past gives "gp3".
				if ((nLicenseDays < nLicenseReminder) || (nLicenseDays == 0)) {
					ct = "ok" + dateString;
				} else if (nLicenseDays < 0) {
					ct = "we" + dateString;
				} else if (nLicenseDays <= nLicenseGrace) {
					ct = "gp" + dateString;
				} else {
					ct = "over" + String.valueOf(nLicenseDays);
				}
				m_licInfo = new LicenseInfo(ct, userCount, deviceCount, flags, studyCount, orderCount);
				setSessionVariables(session, m_licInfo);
			} catch (Throwable th) {
				Helper.ERRORLOG("TabBean.checkLicense", Helper.throwable2String(th));
				String message = th.toString();
				// A missing .ct file gets a readable message instead of the full path text.
				if (th instanceof FileNotFoundException && message.indexOf(".ct") > 0) {
					message = "FileNotFoundException: License file not found.";
				}
				Statement stat;
				try {
					stat = IMEnv.getDB().createStatement();
					// Moves sessions in sign states Y, P or S to T in the session table before the
					// exception propagates.
					stat.executeUpdate("UPDATE " + IMEnvBase.getEnv("SESSIONTBL") + " SET SIGNSTAT='T' WHERE SIGNSTAT IN('Y','P','S')");
				} catch (SQLException thi) {
					Helper.defaultCatch(thi);
				}
				// Resetting the deadline to the check time makes the next call decode again;
				// m_licInfo keeps its previous value.
				lLicenseCheckTime = (long) time;
				throw new IMLicenseException(message);
			}
		}
	}

	/**
	 * Compares the licensed user count with the rows in Access. A count of 0, or any parse or
	 * database failure, which also forces 0, skips the comparison; an exceeded limit is logged at
	 * level 3 and appended to the DRWATSON_ERROR_FILE.
	 */
	private void checkUserLicense(IMSession session) throws IMException, IOException {
		checkLicense(session, false);
		String ss = session.sessionVariables.getProperty("CTUserCount");
		int count = 0, userCount = Integer.MAX_VALUE;
		try {
			count = Integer.parseInt(ss);
			Statement stat = IMEnv.getDB().createStatement();
			ResultSet rs = stat.executeQuery("SELECT COUNT(*) FROM Access");
			rs.next();
			userCount = Integer.parseInt(rs.getString("COUNT(*)"));

		} catch (Throwable thr) {
			count = 0;
		}

		if (count != 0) {
			if (count < userCount) {
				Syslog sys = new Syslog("drwatson", 0, IMEnvBase.getEnv("LOG_FACILITY"));
				sys.syslog(3, "User Limit Exceeded!");
				String strDrWatsonFile = IMEnvBase.getEnv("DRWATSON_ERROR_FILE");
				if (!new File(strDrWatsonFile).exists()) {
					Helper.writeTextFile(strDrWatsonFile, "User Limit Exceeded!" + "\n");
				} else {
					FileOutputStream fos = new FileOutputStream(strDrWatsonFile, true);
					fos.write(("User Limit Exceeded!" + "\n").getBytes());
					fos.close();
				}
			}
		}
		bUserLimitChecked = true;
	}

	static final long secperday = (60 * 60 * 24);
	
	// RSA modulus of the license key (placeholder)
	static final byte[] modulus = { /* LICENSE_KEY_MODULUS */ };

	static final byte[] exponent = { 0x01, 0x00, 0x01 };
	static final String strBase64 = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+-";
	static final byte[] base64 = strBase64.getBytes();
	/**
	 * Maps each byte value to its 6-bit index in strBase64, or -1 for bytes outside the alphabet.
	 */
	static final int[] decode64 = new int[256];

	// init decode vector
	static {
		// This block must stay after modulus, exponent and decode64, because static initializers
		// run in textual order and checkLicense below reads all three; a failed license at class
		// load is logged and not rethrown.
		int i;
		for (i = 0; i < 256; i++) {
			decode64[i] = -1;
		}
		for (i = 0; i < 64; i++) {
			decode64[base64[i]] = i;
		}
		try {
			checkLicense(null, true);
		} catch (IMException im) {
			Helper.ERRORLOG("TabBean", Helper.toString(im));
		}
	}
}
