/*
 * Carries a study's objects from hub to hub over HTTP. run posts a prepared multipart request to
 * the next hub. putHere is the receiving page. It either forwards the same request towards
 * cEndDevice or, when this device is the end, unpacks the tar file and writes a done file that
 * reports success or the error.
 */
package mellevex.dotcom.multihub;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.HttpSettings;
import mellevex.exception.IMException;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.DotcomToolbox;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Posts the put-objects request (cStudy, cSession, the file cObjects made by ObjectGetter and, when
 * the target is further away, cEndDevice) to /dotcom/putObjects.jsp on the next hub. The target
 * unpacks the objects into the study and writes $TMP/chmput.&lt;session&gt;/done: DONE or the error.
 */
public class PutObjectsThread extends Thread {
	private final String m_server;
	private final MultipartRequest m_mpR;

	public PutObjectsThread(String serverId, MultipartRequest mpR) {
		m_server = serverId;
		m_mpR = mpR;
	}

	/**
	 * A non-200 answer or an IMException is only logged. The outcome reaches the source only
	 * through the done file on the target.
	 */
	public void run() {
		try {
			HttpSettings settings = new HttpSettings(m_server);
			Properties meta = new Properties();
			new IMRemoteHttpCommand(settings.getScheme(), settings.getHost(), settings.getPort(), "/dotcom/putObjects.jsp").call(m_mpR, null, meta);
			if (!"200".equals(meta.getProperty("HTTP_RESPONSE_CODE"))) {
				Helper.ERRORLOG("PutObjectsThread", "putting objects to " + m_server + " failed: " + Helper.toString(meta));
			}
		} catch (IMException e) {
			Helper.ERRORLOG("PutObjectsThread", Helper.throwable2String(e));
		}
	}

	/** /dotcom/putObjects.jsp: passes the request on towards cEndDevice, or puts the objects here. */
	public static void putHere(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (DotcomToolbox.checkIPAddress(request.getRemoteAddr(), "CP") == null) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		MultipartRequest mpR = new MultipartRequest(request);
		String end = mpR.getParameter("cEndDevice");
		// Forwarding calls run on this request thread rather than starting it, so the page answers
		// only after the next hop has.
		if (end != null && !end.equals(DotcomConfig.selfId())) {
			new PutObjectsThread(DotcomConfig.getConfig().getServerNameTowards(end), mpR).run();
			return;
		}
		String name = "chmput." + mpR.getParameter("cSession");
		File workDir = new File(IMEnvBase.getEnv("TMP"), name);
		// The name changes only when cSession holds a path separator, so such a request is refused
		// before any directory is made.
		if (!name.equals(workDir.getName())) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		workDir.mkdirs();
		String result = "DONE";
		try {
			File tarFile = new File(workDir, "objects.tar.gz");
			Files.write(tarFile.toPath(), mpR.getFileData("cObjects"));
			// An empty upload leaves nothing to unpack, yet it still records DONE.
			if (tarFile.length() > 0) {
				// The members are the source's study directory (chmStudyDir in CONTENT) without its leading "/".
				String content = Helper.runCommand(new String[] { "tar", "xzOf", tarFile.getPath(), "CONTENT" }, null);
				Matcher m = Pattern.compile("chmStudyDir=\"(.*)\"").matcher(content);
				if (!m.find()) {
					throw new IMException("No chmStudyDir in the CONTENT of the objects");
				}
				String studyDir = RepositoryHandler.createDirectory(RepositoryHandler.DATA, mpR.getParameter("cStudy"), true);
				// The stripped count is the number of components of chmStudyDir. For example,
				// "/data/ab/study1" splits into four parts, giving 3, so "data/ab/study1/x.dcm"
				// lands as x.dcm in studyDir.
				String[] command = { "tar", "xzf", tarFile.getPath(), "-C", studyDir, "--strip-components=" + (m.group(1).split("/").length - 1) };
				if (Helper.runCommandEx(command, null).getExitCode() != 0) {
					throw new IMException("The objects could not be unpacked into " + studyDir);
				}
			}
		} catch (Exception e) {
			Helper.ERRORLOG("putObjects", Helper.throwable2String(e));
			result = "ERROR: " + e;
		}
		// The file is written whether or not unpacking failed, so a poller always finds either
		// DONE or "ERROR: ...".
		Helper.writeTextFile(new File(workDir, "done").getPath(), result);
	}
}
