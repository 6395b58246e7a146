package mellevex.http.tabs;

import java.util.Vector;

/** A tab of the tab bar: its image, title, link and subtabs. */
class Tab {

	private final String m_img;
	private final String m_title;
	private String m_link;
	private boolean m_selected = false;
	private final Vector<Subtab> m_subtabs = new Vector<Subtab>();

	Tab(String img, String title, String link) {
		m_img = img;
		m_title = title.trim();
		m_link = link;
	}

	String getTitle() {
		return m_title;
	}

	String getLink() {
		return m_link;
	}

	void setLink(String link) {
		m_link = link;
	}

	/**
	 * The rights the tab needs: those of the subtab it leads to (its link), else of its first
	 * subtab; blank subtabs do not count. Null without subtabs.
	 */
	String getPriv() {
		Subtab first = null;
		for (Subtab subtab : m_subtabs) {
			if (subtab.getTitle().length() > 0) {
				if (subtab.getLink().equals(m_link)) {
					return subtab.getPriv();
				}
				first = first == null ? subtab : first;
			}
		}
		return first == null ? null : first.getPriv();
	}

	boolean isSelected() {
		return m_selected;
	}

	void setSelected(boolean selected) {
		m_selected = selected;
	}

	void addSubtab(Subtab subtab) {
		m_subtabs.addElement(subtab);
	}

	Vector<Subtab> getSubtabs() {
		return m_subtabs;
	}
}
