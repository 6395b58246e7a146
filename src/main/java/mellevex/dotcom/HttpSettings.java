/*
 * Looks up a device's web server address from its <id>.url key. The constructor throws IMException
 * when there is no network configuration or no such device.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;

import java.net.URI;

/** How a device's web server is reached. */
public class HttpSettings {

	private final URI m_uri;

	public HttpSettings(String deviceId) throws IMException {
		DotcomConfig config = DotcomConfig.getConfig();
		String url = config == null ? null : config.m_props.getProperty(deviceId + ".url");
		if (url == null) {
			throw new IMException("Unknown device " + deviceId);
		}
		m_uri = URI.create(url);
	}

	public String getScheme() {
		return m_uri.getScheme();
	}

	public String getHost() {
		return m_uri.getHost();
	}

	public int getPort() {
		// This is -1 when the stored URL names no port.
		return m_uri.getPort();
	}
}
