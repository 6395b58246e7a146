package mellevex.imtables;

/** A part of a WHERE clause that starts with " AND ". */
public class QueryPart {

	final String m_sql;

	public QueryPart(String sql) {
		m_sql = sql;
	}
}
