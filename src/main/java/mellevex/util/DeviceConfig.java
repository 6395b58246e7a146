package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * The settings of a DICOM peer from its file in the devices table, $DICOM_VAR/devices/&lt;alias&gt;.cfg:
 * AE_TITLE, HOST, PORT, SOP_CLASSES (the SOP class UIDs it takes, whitespace-separated; none given:
 * all), CD_WRITER and APPLY_EDITS ("true" or "false"), KEEP_ALIVE_BETWEEN_STUDIES.
 */
public class DeviceConfig {

	public enum DcBool { TRUE, FALSE }

	private final File m_file;
	private final IMProperties m_props = new IMProperties();

	public DeviceConfig(String alias) {
		m_file = new File(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + alias + ".cfg");
		m_props.recRead(m_file.getPath());
	}

	/** Whether the peer is in the devices table. */
	public boolean exists() {
		return m_file.exists();
	}

	public String getProperty(String key) {
		return m_props.getProperty(key);
	}

	public DcBool getCDWriterFlag() {
		return "true".equals(m_props.getProperty("CD_WRITER")) ? DcBool.TRUE : DcBool.FALSE;
	}
}
