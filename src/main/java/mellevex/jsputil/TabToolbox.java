package mellevex.jsputil;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/** Helpers of the tab bar. */
public class TabToolbox {

	/** The script that shows the messages (elements of class IMpopup) of the page, one after another. */
	public static void writeIMpopup(JspWriter out) throws IOException {
		out.println("<script language=javascript>");
		out.println("function IMpopupNext() { var m = document.querySelector('.IMpopup:not([shown])');"
				+ " if (m) { m.setAttribute('shown', 'true'); m.style.display = 'block'; } }");
		out.println("window.addEventListener('load', IMpopupNext);");
		out.println("</script>");
	}
}
