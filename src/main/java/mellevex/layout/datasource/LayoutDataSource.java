package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

/** What a page is laid out from: the session of the page being rendered. */
public abstract class LayoutDataSource {

	private final IMSession m_session;

	protected LayoutDataSource(IMSession session) {
		m_session = session;
	}

	public IMSession getSession() {
		return m_session;
	}
}
