package mellevex.imsession;

/** The session of a user, bound to the thread that serves the user's request or call. */
public class IMSession {

	private static final ThreadLocal<IMSession> CURRENT = new ThreadLocal<IMSession>();

	/** The logged-in user id, or null. */
	public String regID;

	/** A session without HTTP for the user; it becomes the session of the current thread. */
	public IMSession(String userId) {
		regID = userId;
		CURRENT.set(this);
	}

	/** The session bound to the current thread, or null. */
	public static IMSession getSession() {
		return CURRENT.get();
	}
}
