package mellevex.dotcom;

/** One device of the network configuration. */
public class DotcomDevice {

	final DotcomConfig m_config;
	private final String m_id;

	DotcomDevice(DotcomConfig config, String id) {
		m_config = config;
		m_id = id;
	}

	public String getId() {
		return m_id;
	}

	/** A DB-only ("reference") server keeps no study files of its own. */
	public boolean isDbOnly() {
		return "true".equals(m_config.m_props.getProperty(m_id + ".dbOnly"));
	}

	public boolean isChild(String deviceId) {
		return m_id.equals(m_config.parentOf(deviceId));
	}

	public boolean isParent(String deviceId) {
		return deviceId.equals(m_config.parentOf(m_id));
	}

	public boolean hasMultipleClusters() {
		return Integer.parseInt(m_config.m_props.getProperty(m_id + ".clusters", "1")) > 1;
	}
}
