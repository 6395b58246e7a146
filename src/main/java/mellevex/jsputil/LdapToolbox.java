package mellevex.jsputil;

import java.sql.SQLException;
import java.util.List;

/** Users who sign in through LDAP. */
public class LdapToolbox {

	/** True when the user's current authentication target (the first of Access.AUTHTARGETS) is LDAP. */
	public static boolean isLdap(String regID) throws SQLException {
		if (regID == null) {
			return false;
		}
		List<String> targets = IMAdminToolbox.getAuthTargets(regID);
		return !targets.isEmpty() && "LDAP".equalsIgnoreCase(targets.get(0));
	}
}
