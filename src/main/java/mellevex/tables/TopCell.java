package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.Properties;

/** A cell shown above a table. */
public abstract class TopCell {

	protected final TableProperties m_tableProperties;
	protected final Properties m_status;

	public TopCell(TableProperties tprop, Properties status) {
		m_tableProperties = tprop;
		m_status = status;
	}

	/** Writes the cell's HTML to the session's page. */
	public abstract void printContent(IMSession imsession) throws IOException, IMException;
}
