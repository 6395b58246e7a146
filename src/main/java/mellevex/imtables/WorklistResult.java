package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The rows of the study table that a worklist shows: those its filter list selects, within the
 * user's access restriction, narrowed by any parts added to the WHERE clause.
 */
public class WorklistResult {

	private final WorklistTableParams m_params;
	private final StringBuilder m_where = new StringBuilder();
	private ResultSet m_rows = null;

	public WorklistResult(IMSession session, WorklistTableParams params) {
		m_params = params;
	}

	public void addToWhereClause(QueryPart part) {
		m_where.append(part.m_sql);
	}

	/** Runs the query on the first call; moves to the next row, false after the last. */
	public boolean next() throws IMException {
		try {
			if (m_rows == null) {
				Statement select = IMEnv.getDB().createStatement();
				m_rows = select.executeQuery("select * from " + IMEnvBase.getEnv("STUDYTBL") + " where 1=1"
						+ m_params.getGlobalRestriction() + m_params.getFilterClause() + m_where);
			}
			if (m_rows.next()) {
				return true;
			}
			m_rows.getStatement().close();
			return false;
		} catch (SQLException e) {
			throw new IMException("Worklist query failed: " + e.getMessage());
		}
	}
}
