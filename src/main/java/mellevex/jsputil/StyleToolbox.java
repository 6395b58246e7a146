package mellevex.jsputil;

import mellevex.imsession.IMSession;

/** The style sheets of the pages. */
public class StyleToolbox {

	/** The link to the style sheet of the part, /main/css/&lt;part&gt;.css. */
	public static String getStylePart(IMSession s, String part) {
		return "<link rel=\"stylesheet\" type=\"text/css\" href=\"/main/css/" + part + ".css\">";
	}
}
