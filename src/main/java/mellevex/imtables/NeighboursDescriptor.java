package mellevex.imtables;

/** The studies before and after a study in a worklist, and whether the study has left that worklist. */
class NeighboursDescriptor {

	final boolean m_isMissing;
	final String m_prevStudy;
	final String m_nextStudy;
	final DBLDSWrapperSqlResult.IncrementalContext m_context;

	NeighboursDescriptor(boolean isMissing, String prevStudy, String nextStudy, DBLDSWrapperSqlResult.IncrementalContext ctx) {
		m_isMissing = isMissing;
		m_prevStudy = prevStudy;
		m_nextStudy = nextStudy;
		m_context = ctx;
	}
}
