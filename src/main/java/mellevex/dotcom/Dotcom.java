package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.IMRemoteHttpCommand;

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
}
