package mellevex.dicom;

import java.util.Map;

/** A parsed DICOM object whose values are looked up by the study table's column names. */
public class DicomFile {

	/** Column names and the tags their values come from. */
	private static final Map<String, DicomTag> DB_NAMES = Map.of("OMODALITY", new DicomTag(0x0008, 0x0060));

	protected final DicomParser m_parser;

	protected DicomFile(DicomParser parser) {
		m_parser = parser;
	}

	/** The value of the column's own tag, or null. */
	public String getValueForDbNameOnly(String dbName) {
		DicomTag tag = DB_NAMES.get(dbName);
		return tag == null ? null : m_parser.getDataset().getElement(tag.getGroup(), tag.getElement());
	}

	/** The value for the column, which an object class may take from another column. */
	public String getValueForDbName(String dbName) {
		return getValueForDbNameOnly(dbName);
	}
}
