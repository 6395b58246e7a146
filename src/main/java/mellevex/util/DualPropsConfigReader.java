package mellevex.util;

/** Settings from two ".rec" files: the site file's values over the default file's. */
public class DualPropsConfigReader {

	private final String m_siteFile;
	private final String m_defaultFile;
	private IMProperties m_props;

	public DualPropsConfigReader(String siteFile, String defaultFile) {
		m_siteFile = siteFile;
		m_defaultFile = defaultFile;
	}

	/** Reads both files; answers 1 when the values are new (first load, or a file changed), else 0. */
	public int checkAndLoad() {
		IMProperties props = new IMProperties();
		props.recRead(m_defaultFile);
		props.recRead(m_siteFile);
		if (props.equals(m_props))
			return 0;
		m_props = props;
		return 1;
	}

	public String getProperty(String key, String def) {
		return m_props.getProperty(key, def);
	}
}
