package mellevex.http.tabs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** A subtab: a page of a tab, with the rights and licences (TabBean.hasRight) it needs. */
class Subtab {

	private final String m_title;
	private String m_link;
	private final String m_priv;
	private boolean m_selected = false;

	Subtab(String title, String link, String priv) {
		m_title = title;
		m_link = link;
		m_priv = priv;
	}

	String getTitle() {
		return m_title;
	}

	String getLink() {
		return m_link;
	}

	String getPriv() {
		return m_priv;
	}

	boolean isSelected() {
		return m_selected;
	}

	void setSelected(boolean selected) {
		m_selected = selected;
	}

	/** Decodes the %-escapes of the link: a tabs file writes characters it cannot hold (':') so. */
	void decodeLink() {
		m_link = URLDecoder.decode(m_link.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	boolean hasRight(String rights, List<String> licenseIDs) {
		return TabBean.hasRight(m_priv, rights, licenseIDs);
	}
}
