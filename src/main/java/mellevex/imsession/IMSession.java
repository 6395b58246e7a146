package mellevex.imsession;

import mellevex.http.IMRequest;
import mellevex.util.MultipartRequest;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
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
	/** The HTTP request served, its response and the page's writer; null in a session without HTTP. */
	public HttpServletRequest request;
	public HttpServletResponse response;
	public JspWriter out;
	/** The session's cookies by name (sessionid). */
	public Properties COOKIE = new Properties();
	/** The user's group, or null. */
	public String regGroup;
	/** The scheme://host[:port] of this server, as the request reached it. */
	public String httpx_host;
	/** The user's rights, one letter each. */
	public String regRights;
	/** The values the pages of this session keep. */
	public Properties sessionVariables = new Properties();
	/** Whether the page's styles are written already. */
	public boolean isStyleWritten = false;
	/** Whether a parent server opened the session (ParentSession). */
	public boolean isParentSession = false;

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

	/** Whether the GetPbs servlet (/GetPbs/&lt;ms&gt;.pbs) serves the studies: gui.cfg GetPbsServlet=true. */
	public static boolean isGetPbsServlet() {
		return "true".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "GetPbsServlet"));
	}

	/** The licence ids of the parent server that opened the session, or null: this server does not know them. */
	public static List<String> getParentLicenseList() {
		return null;
	}

	/** Whether the user has the right (a letter of regRights). */
	public boolean hasRight(String right) {
		return regRights.indexOf(right) != -1;
	}

	/** Whether the browser's User-Agent contains s. */
	public boolean isAgent(String s) {
		String agent = request.getHeader("User-Agent");
		return agent != null && agent.contains(s);
	}

	public String getRegID() {
		return regID;
	}

	public void setRegID(String id) {
		regID = id;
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
