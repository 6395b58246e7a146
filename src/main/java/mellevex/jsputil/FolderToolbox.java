package mellevex.jsputil;

import mellevex.imsession.IMEnv;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** The users' folders. */
public class FolderToolbox {

	/** The registration ids of all users: the rows of the Access table. */
	public static List<String> getAllUsers() throws SQLException {
		List<String> users = new ArrayList<String>();
		try (Statement select = IMEnv.getDB().createStatement()) {
			ResultSet rs = select.executeQuery("select ID from Access order by ID");
			while (rs.next()) {
				users.add(rs.getString(1));
			}
		}
		return users;
	}
}
