package mellevex.jsputil;

/** DICOM helpers of the pages. */
public class DicomToolbox {

	/** The relation of another device to this one, by its one-letter code. */
	public enum DeviceType {
		CHILD("C"), PARENT("P"), HL7("H");

		private final String m_code;

		DeviceType(String code) {
			m_code = code;
		}

		public String getCode() {
			return m_code;
		}

		/** The type with the code, or null. */
		public static DeviceType getByCodeStr(String code) {
			for (DeviceType type : values()) {
				if (type.m_code.equals(code)) {
					return type;
				}
			}
			return null;
		}
	}
}
