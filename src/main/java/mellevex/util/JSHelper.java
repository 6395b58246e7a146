package mellevex.util;

import mellevex.imsession.IMSession;

/** HTML buttons with localized labels. */
public class JSHelper {

	/** A button labelled by labelKey with the tooltip titleKey ("BUTTON_NULL": none), shown disabled when asked. */
	public static String getJsLocalizedButton(String labelKey, String titleKey, boolean disabled) {
		String title = "BUTTON_NULL".equals(titleKey) ? "" : " title=\"" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(titleKey)) + "\"";
		return "<input type=\"button\" class=\"button\" value=\"" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(labelKey)) + "\""
				+ title + (disabled ? " disabled" : "") + ">";
	}

	/** An image button (imagePath below the web application) with the tooltip title. */
	public static String getJsButton(IMSession s, String imagePath, String title) {
		return "<img src=\"" + s.request.getContextPath() + imagePath + "\" border=\"0\" title=\"" + Helper.htmlEncode(title) + "\">";
	}

	/** A submit button labelled by labelKey that sends name=value. */
	public static String getJsInputLocalizedButton(IMSession s, String labelKey, String name, String value) {
		return "<button type=\"submit\" class=\"button\" name=\"" + Helper.htmlEncode(name) + "\" value=\"" + Helper.htmlEncode(value)
				+ "\">" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(labelKey)) + "</button>";
	}
}
