package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DotcomToolbox;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/** Network access to the devices of the dotcom network. */
public class Dotcom {

	/**
	 * Gets page?query from the device into the file out (a GET with the request headers given) and
	 * fills responseMeta as IMRemoteHttpCommand does: the response headers, HTTP_RESPONSE_CODE and,
	 * when the device did not answer in time, IM_INTERRUPTED=true. False when the transfer failed.
	 */
	public static boolean getHttpPage(File out, String deviceId, String page, String query, Properties requestHeaders, Properties responseMeta)
	throws IMException, IOException {
		HttpSettings destination = new HttpSettings(deviceId);
		String path = (query == null) ? page : page + "?" + query;
		IMRemoteHttpCommand cmd = new IMRemoteHttpCommand(destination.getScheme(), destination.getHost(), destination.getPort(), path);
		return cmd.getToStream(new FileOutputStream(out), (String) null, requestHeaders, responseMeta);
	}

	/**
	 * The hub to pass a request about the study to: the next hub towards its owner (StudyTop of its
	 * store state); null when this hub owns it, or knows no owner, and answers itself.
	 */
	public static String getProxyID(IMSession s, String studyInstanceUID, boolean createReq) throws IMException {
		if (RepositoryHandler.getLocation(RepositoryHandler.DATA, studyInstanceUID) == null) {
			return null;
		}
		StoreState state = new StoreState(studyInstanceUID);
		state.load();
		String owner = state.getAttribute("StudyTop");
		return owner == null || owner.equals(DotcomConfig.selfId()) ? null : DotcomConfig.getConfig().getServerNameTowards(owner);
	}

	/** The same for an order's report: its study's owner. */
	public static String getOrderReportProxyID(IMSession s, String studyInstanceUID, String reportOID) throws IMException {
		return getProxyID(s, studyInstanceUID, false);
	}

	/** Whether the address is a hub of the relation ("P" parent, "C" child) to this one. */
	public static boolean checkAddr(String remoteAddr, String typeCode) throws Exception {
		return DotcomToolbox.checkIPAddress(remoteAddr, typeCode) != null;
	}
}
