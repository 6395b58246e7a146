package mellevex.exception;

/** An error shown to the user on an error page: the page it came from, the page title and a back link (may be null). */
public class IMGeneralException extends IMException {

	private static final long serialVersionUID = 1L;

	private final String m_page;
	private final String m_title;
	private final String m_backLink;

	public IMGeneralException(String message, String page, String title, String backLink) {
		super(message);
		m_page = page;
		m_title = title;
		m_backLink = backLink;
	}
}
