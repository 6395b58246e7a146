package mellevex.lists;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.DotcomToolbox;
import mellevex.util.IMMultiValProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A user's list: a .rec file &lt;list&gt;.rec in the list folder of its type and user
 * (USERS_DATA/&lt;user&gt;/filters for the filter lists, type 0). A compound list names other lists
 * of the same folder in its multi-valued key cCompoundLists.
 */
public class GenericUserList {

	/** The folder of each list type below the user's folder. */
	private static final String[] TYPE_FOLDERS = { "filters" };

	public String user = null;
	public String list = null;
	public int m_type = 0;

	public static String getListFolderName(int type, String user) {
		return IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/" + TYPE_FOLDERS[type];
	}

	public String getListFileName() {
		return getListFolderName(m_type, user) + "/" + list + ".rec";
	}

	public int getListType() {
		return m_type;
	}

	public void setUser(String a_user) {
		user = a_user;
	}

	public void setList(String a_list) {
		list = a_list;
	}

	public boolean exists() {
		return new File(getListFileName()).exists();
	}

	public boolean isCompound() {
		IMMultiValProperties props = new IMMultiValProperties();
		props.recRead(getListFileName());
		return props.containsKey("cCompoundLists");
	}

	/** False when another list of the folder names the list in its cCompoundLists. */
	public static boolean isDeletable(int type, String user, String list) {
		File[] files = new File(getListFolderName(type, user)).listFiles((dir, name) -> name.endsWith(".rec"));
		for (int i = 0; files != null && i < files.length; i++) {
			IMMultiValProperties props = new IMMultiValProperties();
			props.recRead(files[i].getPath());
			String[] compounds = props.getPropertyArray("cCompoundLists");
			if (compounds != null && Arrays.asList(compounds).contains(list)) {
				return false;
			}
		}
		return true;
	}

	/** Writes the list file from the values of the request. */
	public void save(int type, IMRequest req, IMSession s) {
		new File(getListFolderName(type, user)).mkdirs();
		req.getValues().recWrite(getListFolderName(type, user) + "/" + list + ".rec");
	}

	public void rename(String newName, IMSession s) throws IOException {
		File newFile = new File(getListFolderName(m_type, user), newName + ".rec");
		if (!new File(getListFileName()).renameTo(newFile)) {
			throw new IOException("The list " + list + " cannot be renamed to " + newName);
		}
		list = newName;
	}

	/** Deletes the list file; the path to proliferate comes back. */
	public List<String> delete(IMSession s) {
		List<String> deleted = new ArrayList<String>();
		if (new File(getListFileName()).delete()) {
			deleted.add(getListFileName());
		}
		return deleted;
	}

	/** Copies the file to the same place on the other hubs. */
	public static void proliferateFile(String path) {
		DotcomToolbox.proliferateFile(path);
	}

	public static void proliferateFiles(List<String> paths) {
		for (String path : paths) {
			proliferateFile(path);
		}
	}

	public IMBaseFieldManager getDefaultFieldManager(IMSession s) {
		return new IMBaseFieldManager();
	}
}
