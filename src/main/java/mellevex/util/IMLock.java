package mellevex.util;

import mellevex.imsession.IMSession;

/** The edit locks of studies and reports: a session holds its locks under its session id. */
public class IMLock {

	/** The lock id of the session: its session id (IMSession._sid). */
	public static String getLockIDFromIS(IMSession s) {
		return s._sid;
	}
}
