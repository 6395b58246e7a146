package mellevex.types.date;

/** A DICOM date (DA, YYYYMMDD) with a time (TM, HHMMSS[.f]). */
public class IMTypeDA_TM {

	/**
	 * The pair as "YYYY-MM-DD HH:MM:SS"; a value too short for its form is shown as it is, and a
	 * null one is left out.
	 */
	public String displayTextFromTypes(String date, String time) {
		String d = date == null ? "" : date.length() < 8 ? date : date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8);
		String t = time == null ? "" : time.length() < 6 ? time : time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6);
		return (d + " " + t).trim();
	}
}
