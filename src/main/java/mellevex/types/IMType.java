package mellevex.types;

import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.IMProperties;

import java.util.Properties;

/**
 * A field type: it turns a field's filter value into SQL. A list file holds its filter values under
 * the field names of the field manager (SYUI, PNAME, ...); each gives an "AND" part for its column.
 */
public class IMType {

	/** The clause of one filter value: the column (owner) equal to the SQL-escaped value. */
	public String filterSQLClauseAND(String owner, String sVal_SQL) {
		return "((" + owner + "='" + sVal_SQL + "'))";
	}

	/** The value as the column holds it: plain types hold the value itself. */
	public String convertSQL(String value) {
		return value;
	}

	/** The filter of the list file as " AND (...) AND (...)", or "" when it filters nothing. */
	public static String createFilterClause(String listFileName, IMBaseFieldManager fieldManager) {
		IMProperties list = new IMProperties();
		list.recRead(listFileName);
		return createFilterClause(list, fieldManager);
	}

	/** The filter of field values given by field name, as " AND (...) AND (...)", or "". */
	public static String createFilterClause(Properties values, IMBaseFieldManager fieldManager) {
		StringBuilder clause = new StringBuilder();
		for (String field : fieldManager.getFields()) {
			String value = values.getProperty(field, "");
			if (value.length() > 0) {
				String sql = fieldManager.getType(field).convertSQL(value).replace("\\", "\\\\").replace("'", "''");
				clause.append(" AND ").append(fieldManager.getType(field).filterSQLClauseAND(fieldManager.getColumn(field), sql));
			}
		}
		return clause.toString();
	}

	/** The filter of the list file and the tables it needs (";"-separated; the study table or ""). */
	public static String[] createFilterClauseWithTables(String listFileName) {
		String clause = createFilterClause(listFileName, new IMBaseFieldManager());
		return new String[] { clause, clause.length() > 0 ? IMEnvBase.getEnv("STUDYTBL") : "" };
	}
}
