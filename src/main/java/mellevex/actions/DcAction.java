package mellevex.actions;

import mellevex.exception.IMListFileReadException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An action tied to a user's filter list (prefetch, archive, ...). Its files for one list lie in
 * USERS_DATA/&lt;user&gt;/actions as &lt;FID&gt;.&lt;list&gt;.*: the entry .rec (enabled=true switches the action
 * on), the state (the studies the action has taken up, one a line) and the add list (the studies
 * it still has to work on, one a line).
 */
public class DcAction {

	private final String m_name;
	private final String m_fid;
	private final String m_reqRights;
	private String m_user;
	private String m_list;

	DcAction(String name, String fid, String reqRights) {
		m_name = name;
		m_fid = fid;
		m_reqRights = reqRights;
	}

	public String getName() {
		return m_name;
	}

	public String getFID() {
		return m_fid;
	}

	public String getReqRights() {
		return m_reqRights;
	}

	public void setList(String user, String list) {
		m_user = user;
		m_list = list;
	}

	private String getFileBase(String list) {
		return IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/actions/" + m_fid + "." + list;
	}

	public boolean isEnable() {
		return "true".equals(IMEnv.getConfigProperty(getFileBase(m_list) + ".rec", "enabled"));
	}

	/** The studies the list selects now; IMListFileReadException when its file cannot be read. */
	private List<String> getMatchingStudies() throws IMListFileReadException {
		UserList list = new UserList();
		list.setUser(m_user);
		list.setList(m_list);
		if (!new File(list.getListFileName()).canRead()) {
			throw new IMListFileReadException("Cannot read the list " + list.getListFileName());
		}
		List<String> studies = new ArrayList<String>();
		try (Statement select = IMEnv.getDB().createStatement()) {
			ResultSet rs = select.executeQuery("select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where 1=1" + list.getFilterClause());
			while (rs.next()) {
				studies.add(rs.getString(1));
			}
		} catch (Exception e) {
			throw new IMListFileReadException("The studies of " + list.getListFileName() + " cannot be read: " + e.getMessage());
		}
		return studies;
	}

	private static String lines(Iterable<String> studies) {
		StringBuilder sb = new StringBuilder();
		for (String study : studies) {
			sb.append(study).append("\n");
		}
		return sb.toString();
	}

	/** Writes the studies the list selects now as the state to take over, not working on them. */
	public void generateCurrentStateTmpFile(IMSession s) throws IMListFileReadException {
		new File(getFileBase(m_list)).getParentFile().mkdirs();
		Helper.writeTextFile(getFileBase(m_list) + ".state.tmp", lines(getMatchingStudies()));
	}

	/** Adds the studies the list now selects and the state lacks to the add list; they become the state. */
	public void generateAddList(IMSession s) throws IMListFileReadException {
		List<String> matching = getMatchingStudies();
		String state = Helper.readTextFile(getFileBase(m_list) + ".state");
		Set<String> add = new LinkedHashSet<String>(matching);
		if (state != null) {
			add.removeAll(Arrays.asList(state.split("\n")));
		}
		String added = Helper.readTextFile(getFileBase(m_list) + ".add");
		new File(getFileBase(m_list)).getParentFile().mkdirs();
		Helper.writeTextFile(getFileBase(m_list) + ".add", (added == null ? "" : added) + lines(add));
		Helper.writeTextFile(getFileBase(m_list) + ".state", lines(matching));
	}

	/** The state taken over in generateCurrentStateTmpFile becomes the action's state. */
	public void renameStateTmpFile(IMSession s) {
		new File(getFileBase(m_list) + ".state.tmp").renameTo(new File(getFileBase(m_list) + ".state"));
	}

	/** Moves the action's files of the list to the new list name. */
	public void rename(String newListName) throws IOException {
		for (String suffix : new String[] { ".rec", ".state", ".add" }) {
			File file = new File(getFileBase(m_list) + suffix);
			if (file.exists() && !file.renameTo(new File(getFileBase(newListName) + suffix))) {
				throw new IOException("Cannot rename " + file);
			}
		}
	}

	/** Deletes the action's files of the list; the entry's path comes back, or null when there was none. */
	public String delete() {
		new File(getFileBase(m_list) + ".state").delete();
		new File(getFileBase(m_list) + ".add").delete();
		File entry = new File(getFileBase(m_list) + ".rec");
		return entry.delete() ? entry.getPath() : null;
	}
}
