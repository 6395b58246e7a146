package mellevex.dicom;

import mellevex.http.RMISubstitute;
import mellevex.util.Helper;

/** Fetches a hub's collect.log of a media session (DicomMediaSession.rmiGetLog there). */
class RemoteLogCollector extends Thread {

	private final RMISubstitute.RMIContext m_context;
	private final String m_id;
	private final String m_hub;
	private String m_log;

	RemoteLogCollector(RMISubstitute.RMIContext context, String mediaSessionId, String hubId) {
		m_context = context;
		m_id = mediaSessionId;
		m_hub = hubId;
	}

	public void run() {
		try {
			m_log = (String) RMISubstitute.invokeThere(m_context, m_hub, DicomMediaSession.class, "rmiGetLog", new Object[] { m_id });
		} catch (Exception e) {
			Helper.ERRORLOG("RemoteLogCollector", m_hub + ": " + e);
		}
	}

	/** The hub's log, or null when it could not be fetched. */
	String getLog() {
		return m_log;
	}
}
