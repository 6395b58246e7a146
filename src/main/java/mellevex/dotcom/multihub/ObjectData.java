package mellevex.dotcom.multihub;

/** One object (file) of a study. */
public class ObjectData {
	private final String m_name;

	public ObjectData(String name) {
		m_name = name;
	}

	/** The object's file name in the study directory. */
	public String getName() {
		return m_name;
	}

	public boolean equals(Object o) {
		return o instanceof ObjectData && m_name.equals(((ObjectData) o).m_name);
	}

	public int hashCode() {
		return m_name.hashCode();
	}
}
