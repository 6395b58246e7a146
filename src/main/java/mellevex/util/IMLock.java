package mellevex.util;

import mellevex.imsession.IMSession;

import java.util.Properties;

/** The edit locks of studies and reports: a session holds its locks under its session id. */
public class IMLock {

	/** The lock id of the session: its session id (IMSession._sid). */
	public static String getLockIDFromIS(IMSession s) {
		return s._sid;
	}

	/** The session's lock credential to pass on to another server, "imlock=&lt;encoded id&gt;", or null. */
	public static String getPassLockID(IMSession s, Properties headers) {
		String id = getLockIDFromIS(s);
		return id == null ? null : "imlock=" + Helper.URLEncode(id);
	}
}
