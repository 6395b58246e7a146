package mellevex.imsession;

import mellevex.http.IMRequest;
import mellevex.util.MultipartRequest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/** The session of a user, bound to the thread that serves the user's request or call. */
public class IMSession {

	private static final ThreadLocal<IMSession> CURRENT = new ThreadLocal<IMSession>();

	/** The logged-in user id, or null. */
	public String regID;
	/** The session id, or null. */
	public String _sid;
	/** The values of the current request. */
	public IMRequest imRequest;
	/** The HTTP request served and the page's writer; null in a session without HTTP. */
	public HttpServletRequest request;
	public JspWriter out;

	private MultipartRequest m_mpRequest;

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

	/** The incoming multipart request, or null without HTTP. */
	public MultipartRequest getMpRequest() throws IOException {
		if (m_mpRequest == null && request != null) {
			try {
				m_mpRequest = new MultipartRequest(request);
			} catch (ServletException e) {
				throw new IOException(e);
			}
		}
		return m_mpRequest;
	}

	/** The multipart request to send on: the incoming one once it is read, else a new one. */
	public MultipartRequest getMpRequestForIssue() {
		if (m_mpRequest == null) {
			m_mpRequest = new MultipartRequest();
		}
		return m_mpRequest;
	}
}
