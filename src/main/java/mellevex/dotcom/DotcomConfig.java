package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The network of devices (hubs) this installation belongs to: a tree read from $CONF/dotcom.rec,
 * where each device has the keys &lt;id&gt;.url (scheme://host:port of its web server), &lt;id&gt;.parent,
 * &lt;id&gt;.dbOnly, &lt;id&gt;.clusters and &lt;id&gt;.archive ("archive" or "enterprise"); the key
 * multihubDeleteMode is OBSOLETE or NUKE. This device's id is DeviceID in $CONF/self.rec.
 */
public class DotcomConfig {

	final IMProperties m_props = new IMProperties();

	private DotcomConfig() {
	}

	/** The network configuration, or null when there is none. */
	public static DotcomConfig getConfig() {
		File file = new File(IMEnvBase.getEnv("CONF") + "/dotcom.rec");
		if (!file.exists()) {
			return null;
		}
		DotcomConfig config = new DotcomConfig();
		config.m_props.recRead(file.getPath());
		return config;
	}

	public static String selfId() throws IMException {
		String id = IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "DeviceID");
		if (id == null) {
			throw new IMException("No DeviceID in self.rec");
		}
		return id;
	}

	public static DotcomDevice selfDevice() throws IMException {
		DotcomConfig config = getConfig();
		String id = selfId();
		if (config == null || !config.m_props.containsKey(id + ".url")) {
			throw new IMException("The dotcom configuration has no device " + id);
		}
		return new DotcomDevice(config, id);
	}

	/** Whether the parent of this device is a DB-only server. */
	public static boolean isParentDbOnly() throws IMException {
		DotcomDevice self = selfDevice();
		String parent = self.m_config.parentOf(self.getId());
		return parent != null && new DotcomDevice(self.m_config, parent).isDbOnly();
	}

	public String parentOf(String id) {
		String parent = m_props.getProperty(id + ".parent", "");
		return parent.length() == 0 ? null : parent;
	}

	/** The neighbour of this device on the way to deviceId (deviceId itself when it is one), or null. */
	public String getServerNameTowards(String deviceId) throws IMException {
		String self = selfId();
		if (!m_props.containsKey(deviceId + ".url") || deviceId.equals(self)) {
			return null;
		}
		// Up from the target: when this device is an ancestor, the next hop is the child on that path.
		for (String hop = deviceId; hop != null; hop = parentOf(hop)) {
			if (self.equals(parentOf(hop))) {
				return hop;
			}
		}
		return parentOf(self);
	}

	public MultihubDeleteMode getMultihubDeleteMode() throws IMException {
		try {
			return MultihubDeleteMode.valueOf(m_props.getProperty("multihubDeleteMode", "OBSOLETE"));
		} catch (IllegalArgumentException e) {
			throw new IMException("Unknown multihubDeleteMode " + m_props.getProperty("multihubDeleteMode"));
		}
	}

	public List<String> getArchiveServers() {
		return devicesWith("archive", "archive");
	}

	public List<String> getEnterpriseArchives(boolean includeSelf) {
		return devicesWith("archive", "enterprise");
	}

	/** The ids of all devices. */
	public List<String> getDevices() {
		List<String> ids = new ArrayList<String>();
		for (String key : m_props.stringPropertyNames()) {
			if (key.endsWith(".url")) {
				ids.add(key.substring(0, key.length() - ".url".length()));
			}
		}
		return ids;
	}

	private List<String> devicesWith(String key, String value) {
		List<String> ids = new ArrayList<String>();
		for (String id : getDevices()) {
			if (value.equals(m_props.getProperty(id + "." + key))) {
				ids.add(id);
			}
		}
		return ids;
	}
}
