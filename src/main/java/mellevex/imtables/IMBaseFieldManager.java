package mellevex.imtables;

import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeSTAT;
import mellevex.types.enumeration.IMTypepr;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The fields of the worklist: each a column of the study table with its field type. */
public class IMBaseFieldManager {

	private static final Map<String, String> COLUMNS = new LinkedHashMap<String, String>();

	static {
		COLUMNS.put("SYUI", "STYIUID");
		COLUMNS.put("PNAME", "PNAME");
		COLUMNS.put("MODA", "MODALITY");
		COLUMNS.put("PRIO", "PRIORITY");
		COLUMNS.put("FOLD", "FOLDER");
		COLUMNS.put("STAT", "MAINST");
		COLUMNS.put("DATE", "THEDATE");
	}

	public Set<String> getFields() {
		return COLUMNS.keySet();
	}

	public java.util.Collection<String> getColumns() {
		return COLUMNS.values();
	}

	public String getColumn(String field) {
		return COLUMNS.get(field);
	}

	/** The type of the field: the status and the priority have their own, the others compare plainly. */
	public IMType getType(String field) {
		return "STAT".equals(field) ? new IMTypeSTAT() : "PRIO".equals(field) ? new IMTypepr() : new IMType();
	}
}
