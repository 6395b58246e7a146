package mellevex.dicom;

/**
 * Progress of a media session: the collection phase (total, done) and the media-building phase
 * (total, done); the building phase is 0 of 0 while collecting.
 */
public class ProgressInfo {

	public final DicomMediaSession m_session;
	public final double m_collectTotal;
	public final double m_collectDone;
	public final double m_mediaTotal;
	public final double m_mediaDone;

	public ProgressInfo(DicomMediaSession session, double total, double done) {
		this(session, total, done, 0, 0);
	}

	public ProgressInfo(DicomMediaSession session, double collectTotal, double collectDone, double mediaTotal, double mediaDone) {
		m_session = session;
		m_collectTotal = collectTotal;
		m_collectDone = collectDone;
		m_mediaTotal = mediaTotal;
		m_mediaDone = mediaDone;
	}
}
