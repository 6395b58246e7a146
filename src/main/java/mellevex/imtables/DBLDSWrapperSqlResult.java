package mellevex.imtables;

/** Results read from the database. */
public class DBLDSWrapperSqlResult {

	/** Where a row stands in its result: its values of the sort keys. */
	public static class IncrementalContext {

		private final String[] m_sortingValues;

		IncrementalContext(String[] sortingValues) {
			m_sortingValues = sortingValues;
		}

		public String[] getSortingValues() {
			return m_sortingValues;
		}
	}
}
