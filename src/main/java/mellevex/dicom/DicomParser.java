package mellevex.dicom;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the top-level elements of a DICOM file through dcmtk's dcmdump. */
public class DicomParser {

	/** A dcmdump line of a top-level element: "(gggg,eeee) VR value  # length, ...". */
	private static final Pattern ELEMENT = Pattern.compile("^\\(([0-9a-f]{4}),([0-9a-f]{4})\\) \\S\\S (.*?)\\s+#");

	private final Dataset m_dataset = new Dataset();

	/** The element values of one file, by tag. */
	public static class Dataset {
		private final Map<Integer, String> m_values = new HashMap<Integer, String>();

		/** The value of the element, or null when the file lacks it. */
		public String getElement(int group, int element) {
			return m_values.get(group << 16 | element);
		}

		public String getElementValue(int group, int element, String defaultValue) {
			String value = getElement(group, element);
			return value == null ? defaultValue : value;
		}
	}

	/** Parses the file; throws IOException when it is no DICOM file dcmdump can read. */
	public DicomParser(String path) throws IOException {
		Helper.CommandResult dump = Helper.runCommandEx(
				new String[] { IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dcmdump", "-q", "-M", "+L", "-Un", path }, null);
		if (dump.getExitCode() != 0) {
			throw new IOException("dcmdump cannot parse " + path);
		}
		for (String line : dump.getOutput().split("\n")) {
			Matcher m = ELEMENT.matcher(line);
			if (m.find()) {
				String value = m.group(3);
				if ("(no value available)".equals(value)) {
					value = "";
				} else if (value.startsWith("[") && value.endsWith("]")) {
					value = value.substring(1, value.length() - 1);
				}
				m_dataset.m_values.put(Integer.parseInt(m.group(1), 16) << 16 | Integer.parseInt(m.group(2), 16), value);
			}
		}
	}

	public Dataset getDataset() {
		return m_dataset;
	}

	/** The object in the file: an ImageDicomFile when it is an image (Rows or pixel data), a DicomFile otherwise. */
	public static DicomFile parse(String path) throws IOException {
		DicomParser parser = new DicomParser(path);
		return parser.m_dataset.getElement(0x28, 0x10) != null || parser.m_dataset.getElement(0x7FE0, 0x10) != null
				? new ImageDicomFile(parser) : new DicomFile(parser);
	}
}
