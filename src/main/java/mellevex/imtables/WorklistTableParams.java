package mellevex.imtables;

import mellevex.actions.UserList;

/** The parameters of a worklist: the user and the filter list it shows. */
public class WorklistTableParams {

	final String m_user;
	final String m_list;

	public WorklistTableParams(String user, String list, boolean b) {
		m_user = user;
		m_list = list;
	}

	/** The list's filter clause (" AND ..." or ""). */
	String getFilterClause() {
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
