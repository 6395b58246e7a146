package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DotcomToolbox;
import mellevex.util.MultipartRequest;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * A job that walks the dotcom tree: it runs on this device and is passed on to the children, with
 * its class (cTraversal) and parameters in a multipart request to /dotcom/traversal.jsp, where the
 * class is made with its no-arg constructor and reads them back. The result is the text of all the
 * devices it ran on.
 */
public abstract class DotcomTraversal {

	/** Whether the job ends on this device. */
	protected abstract boolean amILeaf() throws IMException;

	/** The work on this device; the text ends "#RESULT: OK" or "#RESULT: ERROR...". */
	protected abstract String doJob(IMSession imsession, boolean lastHub, boolean errorMsg) throws IMException;

	/** The ids of the devices the job is passed on to. */
	protected abstract String[] getChildren() throws IMException;

	/** Reads the fields from the incoming request (imsession.getMpRequest()). */
	public abstract void readParams(IMSession imsession) throws IOException;

	/** Writes the fields into imsession.getMpRequestForIssue(). */
	protected abstract void addParams(IMSession imsession);

	/** Runs the job here (as the last hub on a leaf) and on the children; a child not reached throws. */
	public String doAndCall(IMSession imsession) throws IMException {
		if (amILeaf()) {
			return doJob(imsession, true, false);
		}
		StringBuilder result = new StringBuilder(doJob(imsession, false, false));
		String[] children = getChildren();
		if (children == null) {
			return result.toString();
		}
		addParams(imsession);
		MultipartRequest mpR = imsession.getMpRequestForIssue();
		mpR.addOrReplaceParam("cTraversal", getClass().getName(), 0);
		for (String child : children) {
			HttpSettings settings = new HttpSettings(child);
			Properties meta = new Properties();
			String text = new IMRemoteHttpCommand(settings.getScheme(), settings.getHost(), settings.getPort(), "/dotcom/traversal.jsp")
					.call(mpR, null, meta);
			if (!"200".equals(meta.getProperty("HTTP_RESPONSE_CODE")) || "true".equals(meta.getProperty("IM_INTERRUPTED"))) {
				throw new IMException("Passing " + getClass().getSimpleName() + " on to " + child + " failed: " + meta.getProperty("HTTP_RESPONSE_CODE"));
			}
			if (text != null) {
				result.append(text);
			}
		}
		return result.toString();
	}

	/** /dotcom/traversal.jsp: runs the traversal a neighbour sent and writes its text. */
	public static void doHere(HttpServletRequest request, HttpServletResponse response, JspWriter out) throws Exception {
		if (DotcomToolbox.checkIPAddress(request.getRemoteAddr(), "CP") == null) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		IMSession imsession = new IMSession(null);
		imsession.request = request;
		imsession.out = out;
		String name = imsession.getMpRequest().getParameter("cTraversal");
		DotcomTraversal traversal = Class.forName(name).asSubclass(DotcomTraversal.class).getDeclaredConstructor().newInstance();
		traversal.readParams(imsession);
		out.print(traversal.doAndCall(imsession));
	}
}
