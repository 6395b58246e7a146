/*
 * Holds a DICOM tag's group and element numbers; DicomFile uses it to map column names to tags.
 */
package mellevex.dicom;

/** A DICOM tag: group and element. */
public class DicomTag {

	private final int m_group;
	private final int m_element;

	public DicomTag(int group, int element) {
		m_group = group;
		m_element = element;
	}

	public int getGroup() {
		return m_group;
	}

	public int getElement() {
		return m_element;
	}
}
