package mellevex.dicom;

/** The first media-session limit hit, with the measured value (sessions, running sessions or MB). */
public class MCSResult {

	public final MCSLimit m_limit;
	public final int m_value;

	public MCSResult(MCSLimit limit, int value) {
		m_limit = limit;
		m_value = value;
	}
}
