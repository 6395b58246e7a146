package mellevex.jsputil;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Facts about this DICOM server for the pages. */
public class DicomSrvToolbox {

	/** The current date and time as text, for headers of files. */
	public static String getCurrentDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
