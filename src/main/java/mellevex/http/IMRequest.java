package mellevex.http;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.IMProperties;

/**
 * The values of a request: those of a saved context (a .rec file per user, session and context
 * name, see getContextFileName) that loadContext reads.
 */
public class IMRequest {

	private final IMSession m_session;
	private final IMProperties m_values = new IMProperties();

	/** A request of the session; its values come from the contexts it loads. */
	public IMRequest(IMSession s, boolean flag) {
		m_session = s;
	}

	public void loadContext(String contextName) {
		m_values.recRead(getContextFileName(m_session.regID, m_session._sid, contextName));
	}

	/** The value, or null. */
	public String getVal(String name) {
		return m_values.getProperty(name);
	}

	/** The values, for writing them out. */
	public IMProperties getValues() {
		return m_values;
	}

	public static String getContextFileName(String regID, String sid, String contextName) {
		return IMEnvBase.getEnv("TMP") + "/contexts/" + regID + "_" + sid + "/" + contextName + ".rec";
	}
}
