package mellevex.http;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.Properties;

/**
 * The values of a request: those of a saved context (a .rec file per user, session and context
 * name, see getContextFileName) that loadContext reads.
 */
public class IMRequest {

	private final IMSession m_session;
	private final IMProperties m_values = new IMProperties();

	/** A request of the session: when withParameters, its values are first the HTTP request's parameters. */
	public IMRequest(IMSession s, boolean withParameters) {
		m_session = s;
		if (withParameters && s.request != null) {
			for (String name : s.request.getParameterMap().keySet()) {
				m_values.setProperty(name, s.request.getParameter(name));
			}
		}
	}

	public IMRequest(IMSession s) {
		this(s, false);
	}

	public void loadContext(String contextName) {
		m_values.recRead(getContextFileName(m_session.regID, m_session._sid, contextName));
	}

	/** Loads the context a page saved; contexts are kept by name, whatever the page. */
	public void loadContext(String contextName, String page) {
		loadContext(contextName);
	}

	/**
	 * Takes the filter values of the list the worklist page shows (cList) into the request, where
	 * the request has none of its own.
	 */
	public void expandList(String page) {
		String list = getVal("cList");
		if (list != null) {
			IMProperties listValues = new IMProperties();
			listValues.recRead(GenericUserList.getListFolderName(0, m_session.regID) + "/" + list + ".rec");
			for (String key : listValues.stringPropertyNames()) {
				if (!m_values.containsKey(key)) {
					m_values.setProperty(key, listValues.getProperty(key));
				}
			}
		}
	}

	/** The value, or null. */
	public String getVal(String name) {
		return m_values.getProperty(name);
	}

	/** The values whose names start with the prefix, by their full names. */
	public Properties getPropsWithPrefix(String prefix) {
		Properties values = new Properties();
		for (String name : m_values.stringPropertyNames()) {
			if (name.startsWith(prefix)) {
				values.setProperty(name, m_values.getProperty(name));
			}
		}
		return values;
	}

	/** The values, for writing them out. */
	public IMProperties getValues() {
		return m_values;
	}

	/** A new context name of the session, safe in a URL; the session's context folder is made. */
	public static String createContextName(IMSession s) {
		String name = "c" + System.currentTimeMillis() + "_" + Helper.getCounter();
		new File(getContextFileName(s.regID, s._sid, name)).getParentFile().mkdirs();
		return name;
	}

	public static String getContextFileName(String regID, String sid, String contextName) {
		return IMEnvBase.getEnv("TMP") + "/contexts/" + regID + "_" + sid + "/" + contextName + ".rec";
	}
}
