package mellevex.util;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.StudyToolbox;

import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

/** One operator-log record; its fields and level may change between log calls. */
public class OperLogEntry {

	public enum LEVEL { STUDY, OBJECT, ADMIN, OTHER }

	public enum FIELD {
		USER, STUDY, PNAME, MODALITY, HOST, MESSAGE, FNAME, PARTIAL,
		USER_GROUP_OR_USER, USER_MODIFIED_USER, USER_CURRENT_RIGHTS, USER_MODIFIED,
		USER_CURRENT_GROUP, USER_CURRENT_AUTH_AGENT
	}

	private LEVEL m_level;
	private final String m_action;
	private final Map<FIELD, String> m_fields = new EnumMap<FIELD, String>(FIELD.class);

	public OperLogEntry(LEVEL level, String action) {
		m_level = level;
		m_action = action;
	}

	public void setField(FIELD f, String value) {
		m_fields.put(f, value);
	}

	public void setLevel(LEVEL level) {
		m_level = level;
	}

	/** Sets STUDY, and PNAME and MODALITY from the study table (left unset when unknown). */
	public void setBasicStudyFields(IMSession s, String studyUID) {
		setField(FIELD.STUDY, studyUID);
		Properties data = StudyToolbox.getStudyDataForLogs(studyUID);
		setField(FIELD.PNAME, data.getProperty("PNAME"));
		setField(FIELD.MODALITY, data.getProperty("MODALITY"));
	}

	/** Writes the record on one line: action, level, then each field with a value as FIELD="value". */
	public void log(Syslog logger, int level) {
		StringBuilder sb = new StringBuilder(m_action + " " + m_level);
		for (Map.Entry<FIELD, String> e : m_fields.entrySet()) {
			if (e.getValue() != null) {
				sb.append(" " + e.getKey() + "=\"" + e.getValue() + "\"");
			}
		}
		logger.syslog(level, sb.toString());
	}

	/** Logs through the operator log (LOG_OPER_FACILITY) under ident. */
	public void log(String ident, int option, int level) {
		log(new Syslog(ident, option, IMEnvBase.getEnv("LOG_OPER_FACILITY")), level);
	}
}
