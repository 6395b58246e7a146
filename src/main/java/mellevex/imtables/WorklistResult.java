package mellevex.imtables;

import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The rows of the study table that a worklist shows: those its filter selects, within the user's
 * access restriction (unless ignored), narrowed by any parts added to the WHERE clause, in the
 * order of its sort keys.
 */
public class WorklistResult extends Result {

	private final WorklistTableParams m_params;
	private final StringBuilder m_where = new StringBuilder();
	private boolean m_global = true;
	private ResultSet m_rows = null;

	public WorklistResult(IMSession session, WorklistTableParams params) {
		super(new IMBaseFieldManager(), null, null);
		m_params = params;
	}

	public WorklistResult(IMSession session, WorklistTableParams params, boolean sorted, boolean navigation) {
		this(session, params);
	}

	public void addToWhereClause(QueryPart part) {
		m_where.append(part.m_sql);
	}

	public void ignoreGlobalRestriction() {
		m_global = false;
	}

	/** Whether the user's access restriction applies (it does unless set otherwise). */
	public void setGlobal(boolean global) {
		m_global = global;
	}

	/** Whether the study (its STYIUID) is in this worklist, so within the access restriction when that applies. */
	public boolean isInAccessList(String grNumber) {
		try (PreparedStatement select = IMEnv.getDB().prepareStatement(getListQuery() + m_where + " and STYIUID=?")) {
			select.setString(1, grNumber);
			return select.executeQuery().next();
		} catch (SQLException e) {
			Helper.ERRORLOG("WorklistResult.isInAccessList", grNumber + ": " + e);
			return false;
		}
	}

	/** The query of the worklist without the added parts: "select ... where ...". */
	private String getListQuery() {
		return "select * from " + IMEnvBase.getEnv("STUDYTBL") + " where 1=1"
				+ (m_global ? m_params.getGlobalRestriction() : "") + m_params.getFilterClause();
	}

	private String getOrder(boolean reversed) {
		StringBuilder order = new StringBuilder();
		for (String key : m_params.getSortKeys()) {
			order.append(order.length() == 0 ? " order by " : ", ").append(key.substring(2))
					.append(key.startsWith("a_") != reversed ? " asc" : " desc");
		}
		return order.toString();
	}

	/** Runs the query on the first call; moves to the next row, false after the last. */
	public boolean next() throws IMGeneralException {
		try {
			if (m_rows == null) {
				m_rows = IMEnv.getDB().createStatement().executeQuery(getListQuery() + m_where + getOrder(false));
			}
			if (m_rows.next()) {
				return true;
			}
			m_rows.getStatement().close();
			return false;
		} catch (SQLException e) {
			throw new IMGeneralException("Worklist query failed: " + e.getMessage(), "cases/index.jsp", "Worklist error", null);
		}
	}

	/** The number of rows of the worklist. */
	public int countAll() {
		try (PreparedStatement count = IMEnv.getDB().prepareStatement("select COUNT(*) from (" + getListQuery() + m_where + ") worklist")) {
			ResultSet rs = count.executeQuery();
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			Helper.ERRORLOG("WorklistResult.countAll", e.toString());
			return 0;
		}
	}

	/** The query runs with the first row. */
	public boolean generateResult() {
		return true;
	}

	protected boolean nextRow() {
		try {
			return next();
		} catch (IMGeneralException e) {
			Helper.ERRORLOG("WorklistResult.nextRow", e.getMessage());
			return false;
		}
	}

	/** The current row's value of the field (or column), or dflt where it has none. */
	protected String getFieldValue(String name, String dflt) {
		try {
			String value = m_rows.getString(m_fieldManager.getColumn(name) == null ? name : m_fieldManager.getColumn(name));
			return value == null ? dflt : value;
		} catch (SQLException e) {
			return dflt;
		}
	}

	protected String[] getFieldValues(String name) {
		String value = getFieldValue(name, null);
		return value == null ? null : new String[] { value };
	}

	/** The current row's values of the sort keys. */
	public DBLDSWrapperSqlResult.IncrementalContext getIncrementalContext() throws SQLException {
		List<String> keys = m_params.getSortKeys();
		String[] values = new String[keys.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = m_rows.getString(keys.get(i).substring(2));
		}
		return new DBLDSWrapperSqlResult.IncrementalContext(values);
	}

	/**
	 * The studies just before and after the given sort values in the worklist (the added WHERE parts
	 * left out): [previous, next], null where there is none.
	 */
	public String[] getNeighbourRowsByValues(String[] sortingValues) throws SQLException {
		return new String[] { getNeighbour(sortingValues, true), getNeighbour(sortingValues, false) };
	}

	/** The first row past the values in sort order (before them when backwards). */
	private String getNeighbour(String[] values, boolean backwards) throws SQLException {
		List<String> keys = m_params.getSortKeys();
		StringBuilder after = new StringBuilder();
		for (int i = 0; i < keys.size(); i++) {
			after.append(i == 0 ? " and ((" : " or (");
			for (int j = 0; j < i; j++) {
				after.append(keys.get(j).substring(2)).append("<=>? and ");
			}
			// NULL is the lowest value, as in the order by: first ascending, last descending.
			String column = keys.get(i).substring(2);
			boolean greater = keys.get(i).startsWith("a_") != backwards;
			after.append(values[i] == null ? (greater ? column + " is not null)" : "false)") : greater ? column + ">?)" : "(" + column + "<? or " + column + " is null))");
		}
		try (PreparedStatement select = IMEnv.getDB().prepareStatement(getListQuery() + after + ")" + getOrder(backwards) + " limit 1")) {
			int n = 1;
			for (int i = 0; i < keys.size(); i++) {
				for (int j = 0; j <= i; j++) {
					if (j < i || values[j] != null) {
						select.setString(n++, values[j]);
					}
				}
			}
			ResultSet rs = select.executeQuery();
			return rs.next() ? rs.getString("STYIUID") : null;
		}
	}
}
