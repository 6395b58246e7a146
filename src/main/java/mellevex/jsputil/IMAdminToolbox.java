package mellevex.jsputil;

import mellevex.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A user's account in the Access table: rights (RIGHTS), group (UGROUP), authentication targets (AUTHTARGETS). */
public class IMAdminToolbox {

	private static String getColumn(String user, String column) throws SQLException {
		try (PreparedStatement select = IMEnv.getDB().prepareStatement("select " + column + " from Access where ID=?")) {
			select.setString(1, user);
			ResultSet rs = select.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** The user's rights letters, or null for an unknown user. */
	public static String getRightsForUser(String user) throws SQLException {
		return getColumn(user, "RIGHTS");
	}

	/** The user's group, or null. */
	public static String getUserGroup(String user) throws SQLException {
		return getColumn(user, "UGROUP");
	}

	/** The user's authentication targets (comma-separated in the table), the current agent first. */
	public static List<String> getAuthTargets(String user) throws SQLException {
		String targets = getColumn(user, "AUTHTARGETS");
		return targets == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(targets.split(",")));
	}
}
