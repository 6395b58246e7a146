package mellevex.imsession;

import mellevex.http.IMRequest;

import javax.servlet.jsp.JspWriter;

/** The session of a user, bound to the thread that serves the user's request or call. */
public class IMSession {

	private static final ThreadLocal<IMSession> CURRENT = new ThreadLocal<IMSession>();

	/** The logged-in user id, or null. */
	public String regID;
	/** The session id. */
	public String _sid;
	/** The values of the current request. */
	public IMRequest imRequest;
	/** The page being written, or null without HTTP. */
	public JspWriter out;

	/** A session without HTTP for the user; it becomes the session of the current thread. */
	public IMSession(String userId) {
		regID = userId;
		CURRENT.set(this);
	}

	/** The session bound to the current thread, or null. */
	public static IMSession getSession() {
		return CURRENT.get();
	}

	public String getRegID() {
		return regID;
	}
}
