package mellevex.util;

/** A button of a MessageBox: its target (the page it leads to) and the message keys of its label and title. */
public class Button {
	final String m_target;
	final String m_labelKey;
	final String m_titleKey;

	public Button(String target, String labelKey, String titleKey) {
		m_target = target;
		m_labelKey = labelKey;
		m_titleKey = titleKey;
	}
}
