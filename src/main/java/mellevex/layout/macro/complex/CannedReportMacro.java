package mellevex.layout.macro.complex;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;

import java.util.TreeSet;

/**
 * The canned (predefined) reports a user may insert into the report being edited: the keys of
 * USERS_DATA/&lt;user&gt;/cannedReports.rec are their names, the values their texts (a text of several
 * lines stands on several lines of the key). The page's insertCannedReport(text) inserts the chosen one.
 */
public class CannedReportMacro extends Macro {

	public CannedReportMacro(Macro owner) {
		super(owner.m_layoutPart);
	}

	@Override
	public void init() throws IMException {
	}

	@Override
	public void checkProperties() throws IMException {
	}

	@Override
	public void checkMandatory(Validator validator) {
	}

	/** Shown while a report is edited, to a user with the report right. */
	public boolean isVisible(OperatingMode operatingMode, LayoutDataSource dataSource) {
		return operatingMode.equals(EDITING) && "true".equals(dataSource.getSession().sessionVariables.getProperty("bReportRight"));
	}

	@Override
	public String getHtml(String indent, OperatingMode operatingMode, LayoutDataSource dataSource, String params) {
		IMSession session = dataSource.getSession();
		IMProperties reports = new IMProperties();
		reports.recRead(IMEnvBase.getEnv("USERS_DATA") + "/" + session.regID + "/cannedReports.rec");
		StringBuilder ret = new StringBuilder();
		append(ret, indent, "<SELECT name=\"cCannedReport\" onChange=\"insertCannedReport(this.value)\">\n");
		String optionIndent = indent(indent);
		append(ret, optionIndent, "<OPTION value=\"\">", Helper.htmlEncode(LocalizedMessage.getSimpleMessage("CANNED_REPORTS")), "</OPTION>\n");
		for (String name : new TreeSet<String>(reports.stringPropertyNames())) {
			append(ret, optionIndent, "<OPTION value=\"", Helper.htmlEncode(reports.getProperty(name)), "\">", Helper.htmlEncode(name), "</OPTION>\n");
		}
		append(ret, indent, "</SELECT>\n");
		return ret.toString();
	}
}
