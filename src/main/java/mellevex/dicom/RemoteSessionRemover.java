/*
 * Asks a hub to delete one media session through a remote call, on a thread of its own; a failure
 * is only logged, so the starter never learns the outcome.
 */
package mellevex.dicom;

import mellevex.http.RMISubstitute;
import mellevex.util.Helper;

/** Removes a media session on a hub (DicomMediaSession.rmiDeleteSession there). */
class RemoteSessionRemover extends Thread {

	private final RMISubstitute.RMIContext m_context;
	private final String m_id;
	private final String m_hub;

	RemoteSessionRemover(RMISubstitute.RMIContext context, String mediaSessionId, String hubId) {
		m_context = context;
		m_id = mediaSessionId;
		m_hub = hubId;
	}

	public void run() {
		try {
			RMISubstitute.invokeThere(m_context, m_hub, DicomMediaSession.class, "rmiDeleteSession", new Object[] { m_id });
		} catch (Exception e) {
			// Any exception ends the thread here, so a hub that cannot be reached leaves its
			// session in place.
			Helper.ERRORLOG("RemoteSessionRemover", m_hub + ": " + e);
		}
	}
}
