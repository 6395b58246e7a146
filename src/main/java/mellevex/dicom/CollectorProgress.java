package mellevex.dicom;

import java.io.Serializable;

/** How far the collection of studies for one media session has got; travels back from a hub. */
public class CollectorProgress implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long m_numberOfStudies;
	private final long m_numberOfObjects;
	private final boolean m_isComplete;

	public CollectorProgress(long numberOfStudies, long numberOfObjects, boolean isComplete) {
		m_numberOfStudies = numberOfStudies;
		m_numberOfObjects = numberOfObjects;
		m_isComplete = isComplete;
	}

	public long getNumberOfStudies() {
		return m_numberOfStudies;
	}

	public long getNumberOfObjects() {
		return m_numberOfObjects;
	}

	public boolean isComplete() {
		return m_isComplete;
	}
}
