package mellevex.dicom;

import mellevex.http.RMISubstitute;
import mellevex.util.Helper;

/** Fetches a hub's collecting progress of a media session (DicomMediaSession.rmiGetProgress there). */
class RemoteProgressCalculator extends Thread {

	private final RMISubstitute.RMIContext m_context;
	private final String m_id;
	private final String m_hub;
	private CollectorProgress m_result;

	RemoteProgressCalculator(RMISubstitute.RMIContext context, String mediaSessionId, String hubId) {
		m_context = context;
		m_id = mediaSessionId;
		m_hub = hubId;
	}

	public void run() {
		try {
			m_result = (CollectorProgress) RMISubstitute.invokeThere(m_context, m_hub, DicomMediaSession.class, "rmiGetProgress", new Object[] { m_id });
		} catch (Exception e) {
			Helper.ERRORLOG("RemoteProgressCalculator", m_hub + ": " + e);
		}
	}

	/** The hub's progress, or null when it could not be fetched. */
	CollectorProgress getResult() {
		return m_result;
	}
}
