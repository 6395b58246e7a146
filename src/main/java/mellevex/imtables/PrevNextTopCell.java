/*
 * Renders a page cell with links to the previous and next study around a given study in the user's
 * current worklist context. The constructor resolves the neighbours once through getNeightbours.
 * That method rebuilds the worklist query from the saved context and finds the study's sort
 * position. printContent later writes the links from that stored result, appending each neighbour
 * ID to the base URL.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.tables.TableProperties;
import mellevex.tables.TopCell;
import mellevex.util.JSHelper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

public class PrevNextTopCell extends TopCell {

	private final String m_url;
	private final NeighboursDescriptor m_neighbourDesc;
	
	public PrevNextTopCell(TableProperties tprop, IMSession imsession, String url, String studyInstanceUID, String currentContext) throws IMGeneralException, SQLException {
		this(tprop, imsession, url, studyInstanceUID, currentContext, null);
	}
	
	/**
	 * Returns the previous and next IDs for the provided study.
	 */
	public static NeighboursDescriptor getNeightbours(IMSession imsession, String currentContext, String studyInstanceUID) throws IMGeneralException, SQLException {
		IMRequest request = new IMRequest(imsession);
		request.loadContext(currentContext, "/cases/index.jsp");
		request.expandList("/cases/index.jsp");
		WorklistTableParams wtp = new WorklistTableParams(request, imsession.regID);
		wtp.initParams(request, true);
		wtp.setIncremental(null);
		WorklistResult wr = new WorklistResult(imsession, wtp, true, true);
		// Single quotes in the UID are doubled before it is placed in the SQL text; a null UID
		// becomes the literal text null, giving STYIUID='null'.
		wr.addToWhereClause(new QueryPart(" AND STYIUID='" + (studyInstanceUID == null ? null : studyInstanceUID.replace("'", "''")) + "'"));
		wr.ignoreGlobalRestriction();
		boolean isMissing = false;
		DBLDSWrapperSqlResult.IncrementalContext ica = null;
		if (wr.next()) {
			ica = wr.getIncrementalContext();
		} else {
			// The study is not in the context's result, so a second query filtered only by SYUI
			// locates it, and the descriptor is flagged so a warning is printed.
			isMissing = true;
			//we also check whether that study is still in the database, but it's out of scope.
			Properties filter = new Properties();
			filter.setProperty("SYUI", studyInstanceUID);
			Properties oldFilter = wtp.setFiltersDirectly(filter);
			WorklistResult wrFiltered = new WorklistResult(imsession, wtp, true, true);
			wrFiltered.ignoreGlobalRestriction();
			if (wrFiltered.next()) {
				ica = wrFiltered.getIncrementalContext();
				//restore the old filter so that pagination will not be affected.
				wtp.setFiltersDirectly(oldFilter);
			} else {
				// Neither query found the study, so no neighbours can be computed.
				throw new IMGeneralException("The referred study has been removed.", "cases/index.jsp", "Study missing", "javascript:self.history.go(-3);");
			}
		}
		// Neighbours are always read from the first result using the found row's sort values, so a
		// study outside the context still gets the rows that would surround it; index 0 is
		// previous and 1 is next.
		String[] neigbours = wr.getNeighbourRowsByValues(ica.getSortingValues());
		return new NeighboursDescriptor(isMissing, neigbours[0], neigbours[1], ica);
	}
	
	public PrevNextTopCell(TableProperties tprop, IMSession imsession, String url, String studyInstanceUID, String currentContext, Properties status) throws IMGeneralException, SQLException {
		super(tprop, status);
		m_url = url;
		// The neighbour queries run here, so their exceptions surface from the constructor before
		// any output is written.
		m_neighbourDesc = getNeightbours(imsession, currentContext, studyInstanceUID);
	}
	
	public void printContent(IMSession imsession) throws IOException, IMException {
		imsession.out.println("<nobr>");
		if (m_neighbourDesc.m_isMissing) {
			imsession.out.println("<font color=red> Warning: this study is now out of your context.</font>");
		}
		// A null neighbour gets no link, leaving only the spacer on that side.
		if (m_neighbourDesc.m_prevStudy != null) {
			imsession.out.println("<A href=\"" + m_url + m_neighbourDesc.m_prevStudy + "\">");
			imsession.out.println(JSHelper.getJsLocalizedButton("BUTTON_PREVIOUS_STUDY", "BUTTON_NULL", false));
			imsession.out.println("</A>");
		}
		
		imsession.out.println("&nbsp;");
		if (m_neighbourDesc.m_nextStudy != null) {
			imsession.out.println("<A href=\"" + m_url + m_neighbourDesc.m_nextStudy + "\">");
			imsession.out.println(JSHelper.getJsLocalizedButton("BUTTON_NEXT_STUDY", "BUTTON_NULL", false));
			imsession.out.println("</A>");
		}
		imsession.out.println("</nobr>");
	}

}
