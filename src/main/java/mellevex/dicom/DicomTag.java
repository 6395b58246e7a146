package mellevex.dicom;

/** A DICOM tag: group and element. */
public class DicomTag {

	final int m_group;
	final int m_element;

	public DicomTag(int group, int element) {
		m_group = group;
		m_element = element;
	}
}
