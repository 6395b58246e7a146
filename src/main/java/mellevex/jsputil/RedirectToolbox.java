package mellevex.jsputil;

import mellevex.dotcom.HttpSettings;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.StoreState;

/** Links to the hub that holds a study, for pages of a DB-only server. */
public class RedirectToolbox {

	/** True on a DB-only ("reference") server: ProcessMode=Database in $CONF/self.rec. */
	public static boolean isDbOnly() {
		return "Database".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "ProcessMode"));
	}

	public static String getThisHostEnc(IMSession s) {
		return Helper.URLEncodeUTF8(s.httpx_host);
	}

	private static String getBaseURL(String deviceId) throws IMException {
		HttpSettings settings = new HttpSettings(deviceId);
		return settings.getScheme() + "://" + settings.getHost() + ":" + settings.getPort();
	}

	/** The web address of the nearest hub below this server that holds the study, or null. */
	public static String getClosestRedirectForStudy(IMSession s, String studyUID) throws IMException {
		StoreState state = new StoreState(studyUID);
		state.load();
		String[] hubs = state.getDotcomDevices(true);
		return hubs == null || hubs.length == 0 ? null : getBaseURL(hubs[0]);
	}

	/** The web address of the hub an order belongs to (the top of its store), or null. */
	public static String getRedirectForOrder(IMSession s, String uid) throws IMException {
		StoreState state = new StoreState(uid);
		state.load();
		String top = state.getAttribute("StudyTop");
		return top == null ? null : getBaseURL(top);
	}

	/** The host the user came from (RefererHost of the request, for a parent's session), put before links; "" for this one. */
	public static String getReferringHost(IMSession s) {
		String host = s.imRequest == null ? null : s.imRequest.getVal("RefererHost");
		return host == null ? "" : host;
	}
}
