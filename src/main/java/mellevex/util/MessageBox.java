package mellevex.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspWriter;

/** An HTML message box: a title, a message and buttons. */
public class MessageBox {
	private final String m_title;
	private final String m_width;
	private String m_message = "";
	private final List<Button> m_buttons = new ArrayList<Button>();

	public MessageBox(String title, String width) {
		m_title = title;
		m_width = width;
	}

	/** The body, as HTML. */
	public void setMessage(String html) {
		m_message = html;
	}

	public void addButton(Button b) {
		m_buttons.add(b);
	}

	public void print(JspWriter out) throws IOException {
		out.println("<TABLE class=MessageBox width=\"" + m_width + "\">");
		out.println("<TR><TH>" + Helper.htmlEncode(m_title) + "</TH></TR>");
		out.println("<TR><TD>" + m_message + "</TD></TR>");
		out.print("<TR><TD align=center>");
		for (Button b : m_buttons) {
			out.print("<INPUT type=button value=\"" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(b.m_labelKey))
					+ "\" title=\"" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(b.m_titleKey))
					+ "\" onClick=\"location.href='" + Helper.htmlEncode(b.m_target) + "'\">");
		}
		out.println("</TD></TR>");
		out.println("</TABLE>");
	}
}
