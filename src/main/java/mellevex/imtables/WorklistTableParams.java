package mellevex.imtables;

import mellevex.actions.UserList;
import mellevex.http.IMRequest;
import mellevex.types.IMType;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The parameters of a worklist: the user, and either a filter list or the field filters of a
 * worklist page's request; the sort keys (cSort: "a_" or "d_" and a column, comma-separated).
 */
public class WorklistTableParams {

	final String m_user;
	private final String m_list;
	private Properties m_filters = new Properties();
	private final List<String> m_sortKeys = new ArrayList<String>();
	private DBLDSWrapperSqlResult.IncrementalContext m_incremental;

	public WorklistTableParams(String user, String list, boolean temporary) {
		m_user = user;
		m_list = list;
	}

	public WorklistTableParams(IMRequest req, String regID) {
		this(regID, null, false);
	}

	/** Takes the field filters and the sort keys (of known columns only) from the request. */
	public void initParams(IMRequest req, boolean fromContext) {
		IMBaseFieldManager fields = new IMBaseFieldManager();
		for (String field : fields.getFields()) {
			if (req.getVal(field) != null) {
				m_filters.setProperty(field, req.getVal(field));
			}
		}
		// A compound list (cList) filters by its lists' clause; it is kept with the field filters.
		if (req.getVal("cCompoundLists") != null) {
			m_filters.setProperty("cList", req.getVal("cList"));
		}
		for (String key : req.getVal("cSort") == null ? new String[0] : req.getVal("cSort").split(",")) {
			if (key.matches("[ad]_.*") && fields.getColumns().contains(key.substring(2))) {
				m_sortKeys.add(key);
			}
		}
	}

	/** Sets the paging position; null starts from the first page. */
	public void setIncremental(DBLDSWrapperSqlResult.IncrementalContext incremental) {
		m_incremental = incremental;
	}

	/** Replaces the field filters; the old ones come back. */
	public Properties setFiltersDirectly(Properties filters) {
		Properties old = m_filters;
		m_filters = filters;
		return old;
	}

	/** The sort keys, ending with the study uid so that every row has its own place. */
	List<String> getSortKeys() {
		List<String> keys = new ArrayList<String>(m_sortKeys);
		keys.add("a_STYIUID");
		return keys;
	}

	/** The filter clause of the list, or of the field filters and their compound list (" AND ..." or ""). */
	String getFilterClause() {
		if (m_list == null) {
			return IMType.createFilterClause(m_filters, new IMBaseFieldManager())
					+ (m_filters.getProperty("cList") == null ? "" : new WorklistTableParams(m_user, m_filters.getProperty("cList"), false).getFilterClause());
		}
		UserList list = new UserList();
		list.setUser(m_user);
		list.setList(m_list);
		return list.getFilterClause();
	}

	/** The user's access restriction: the filter of the user's .access list (" AND ..." or ""). */
	String getGlobalRestriction() {
		UserList access = new UserList();
		access.setUser(m_user);
		access.setList(UserList.ACCESSFILTERNAME);
		return access.getFilterClause();
	}
}
