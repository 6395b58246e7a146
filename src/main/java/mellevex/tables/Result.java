package mellevex.tables;

import mellevex.imtables.IMBaseFieldManager;

/** The rows of a table: field values by field name, row by row. */
public abstract class Result {

	protected final IMBaseFieldManager m_fieldManager;
	protected final TableProperties m_tableParams;
	protected final String[] m_requiredFields;
	protected long m_rowNum = 0;
	private String m_recordSource = "LOCAL";

	protected Result(IMBaseFieldManager fieldManager, TableProperties tableParams, String[] requiredFields) {
		m_fieldManager = fieldManager;
		m_tableParams = tableParams;
		m_requiredFields = requiredFields;
	}

	/** Where the rows come from: "LOCAL" for this server's database. */
	public String getRecordSource() {
		return m_recordSource;
	}

	public void setRecordSource(String recordSource) {
		m_recordSource = recordSource;
	}

	public abstract int countAll();

	public abstract boolean generateResult();

	protected abstract String getFieldValue(String name, String dflt);

	protected abstract String[] getFieldValues(String name);

	protected abstract boolean nextRow();

	/** The value of the field in the current row, or null. */
	public String getValue(String name) {
		return getFieldValue(name, null);
	}
}
