package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The messages of the message center, one file &lt;subject&gt;.msg each in $MAIN_DATA/messages (.rec
 * format): subject, text (one line each) and whom it is for (users, groups; "*" for all).
 */
public class IMMessage {

	private final IMMultiValProperties m_message = new IMMultiValProperties();

	private static File getFile(String subject) {
		if (subject.contains("/")) {
			throw new IllegalArgumentException("Not a message subject: " + subject);
		}
		return new File(IMEnvBase.getEnv("MAIN_DATA") + "/messages", subject + ".msg");
	}

	/** The file names of the messages (ending in ".msg"). */
	public static String[] listMessageFiles() {
		String[] names = new File(IMEnvBase.getEnv("MAIN_DATA") + "/messages").list((dir, name) -> name.endsWith(".msg"));
		return names == null ? new String[0] : names;
	}

	public void load(String name) {
		m_message.clear();
		m_message.recRead(getFile(name).getPath());
	}

	/** Whether the loaded message is for the user or the user's group. */
	public boolean shouldShow(String regID, String regGroup) {
		List<String> users = list("users");
		List<String> groups = list("groups");
		return users.contains("*") || (regID != null && users.contains(regID)) || (regGroup != null && groups.contains(regGroup));
	}

	private List<String> list(String key) {
		String[] values = m_message.getPropertyArray(key);
		return values == null ? new ArrayList<String>() : Arrays.asList(values);
	}

	public String getMessageHTML(IMSession s) {
		StringBuilder html = new StringBuilder("<h3>" + Helper.htmlEncode(m_message.getProperty("subject", "")) + "</h3>");
		for (String line : list("text")) {
			html.append(Helper.htmlEncode(line)).append("<br>");
		}
		return getPlainMessageHTML(html.toString());
	}

	/** The HTML in the presentation of a message. */
	public static String getPlainMessageHTML(String html) {
		return "<div class=\"IMpopup\" style=\"display:none\">" + html + "</div>";
	}

	public static boolean exists(String subject) throws SQLException {
		return getFile(subject).exists();
	}

	public static void delete(String subject) {
		getFile(subject).delete();
	}

	/** Writes a message for the users who hold the right (the Access table's RIGHTS). */
	public static void createMessageByRight(String subject, List<String> lines, String right, long priority, long minutes, boolean flag)
			throws SQLException {
		IMMultiValProperties message = new IMMultiValProperties();
		message.setProperty("subject", subject);
		message.setPropertyArray("text", lines.toArray(new String[0]));
		List<String> users = new ArrayList<String>();
		try (PreparedStatement select = IMEnv.getDB().prepareStatement("select ID from Access where RIGHTS like ?")) {
			select.setString(1, "%" + right + "%");
			ResultSet rs = select.executeQuery();
			while (rs.next()) {
				users.add(rs.getString(1));
			}
		}
		if (!users.isEmpty()) {
			message.setPropertyArray("users", users.toArray(new String[0]));
		}
		getFile(subject).getParentFile().mkdirs();
		message.recWrite(getFile(subject).getPath());
	}
}
