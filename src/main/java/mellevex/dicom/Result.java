package mellevex.dicom;

/** The outcome of a media session (cdimage.done): success, or failure with a message or none. */
public class Result {

	public final boolean m_success;
	public final String m_message;

	public Result(boolean success, String message) {
		m_success = success;
		m_message = message;
	}
}
