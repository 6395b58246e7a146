package mellevex.dotcom;

import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * Sets a study's attributes (its row of the study table) on a neighbouring hub before the study's
 * objects go there, through a call to that hub.
 */
public class StudyAttributes {

	public enum CheckResult { OK, FAILED }

	private static final String[] COLUMNS = { "PNAME", "MODALITY", "PRIORITY", "FOLDER", "SRCSTUDY", "MAINST", "THEDATE" };

	private final String m_study;
	private final String m_hostid;

	public StudyAttributes(String studyUID, String hostid, IMScriptContext context, StoreState state) {
		m_study = studyUID;
		m_hostid = hostid;
	}

	/** Sends the study's row to the hub; FAILED when it is unknown here or the call fails. */
	public CheckResult setAttributes(boolean force, boolean asTask) {
		try (PreparedStatement select = IMEnv.getDB().prepareStatement(
				"select * from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?")) {
			select.setString(1, m_study);
			ResultSet rs = select.executeQuery();
			if (!rs.next()) {
				return CheckResult.FAILED;
			}
			Properties row = new Properties();
			for (String column : COLUMNS) {
				if (rs.getString(column) != null) {
					row.setProperty(column, rs.getString(column));
				}
			}
			RMISubstitute.invokeThere(null, m_hostid, StudyAttributes.class, "rmiSetAttributes", new Object[] { m_study, row });
			return CheckResult.OK;
		} catch (Exception e) {
			Helper.ERRORLOG("StudyAttributes", m_study + " on " + m_hostid + ": " + e);
			return CheckResult.FAILED;
		}
	}

	/** On the hub: writes the study's row into its study table. */
	public static Boolean rmiSetAttributes(RMISubstitute.RMIContext context, String studyUID, Properties row) throws Exception {
		StringBuilder sql = new StringBuilder("replace into " + IMEnvBase.getEnv("STUDYTBL") + " (STYIUID");
		for (String column : COLUMNS) {
			sql.append(", " + column);
		}
		sql.append(") values (?" + ", ?".repeat(COLUMNS.length) + ")");
		try (PreparedStatement replace = IMEnv.getDB().prepareStatement(sql.toString())) {
			replace.setString(1, studyUID);
			for (int i = 0; i < COLUMNS.length; i++) {
				replace.setString(i + 2, row.getProperty(COLUMNS[i]));
			}
			replace.executeUpdate();
		}
		return Boolean.TRUE;
	}
}
