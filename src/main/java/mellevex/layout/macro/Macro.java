package mellevex.layout.macro;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;

/** Renders one part of a page's layout as HTML, by the part's properties and the operating mode. */
public abstract class Macro {

	private static final String INDENT = "  ";

	public static final OperatingMode EDITING = new OperatingMode("editing", null);
	public static final OperatingMode BATCHAPPROVING = new OperatingMode("batchapproving", EDITING);
	public static final OperatingMode VIEWEREDITING = new OperatingMode("viewerediting", EDITING);
	public static final OperatingMode PRINTFRIENDLY = new OperatingMode("printfriendly", null);

	/** The part this macro renders; a macro it adds renders within the same part. */
	public final LayoutPart m_layoutPart;

	public Macro(LayoutPart layoutPart) {
		m_layoutPart = layoutPart;
	}

	public abstract void init() throws IMException;

	public abstract void checkProperties() throws IMException;

	public abstract void checkMandatory(Validator validator);

	public abstract String getHtml(String indent, OperatingMode operatingMode, LayoutDataSource dataSource, String params);

	/** The property of the layout part, or dflt when it is not set. */
	public String getProperty(String key, String dflt) {
		return m_layoutPart.getProperty(key, dflt);
	}

	/** Appends the parts in order (a null part as "null", as string concatenation does). */
	protected static void append(StringBuilder sb, String... parts) {
		for (String part : parts) {
			sb.append(part);
		}
	}

	protected static String indent(String indent) {
		return indent + INDENT;
	}

	protected static String unIndent(String indent) {
		return indent.substring(INDENT.length());
	}
}
