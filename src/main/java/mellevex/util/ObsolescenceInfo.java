package mellevex.util;

import mellevex.dicom.DicomParser;
import mellevex.exception.IMException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** Whether a study or one of its objects is obsolete, as its store state says. */
public class ObsolescenceInfo {

	/** True when the study is set obsolete (or nuked: it has no directory any more). */
	public static boolean isStudyObsolete(String studyUID) {
		StoreState state = new StoreState(studyUID);
		try {
			state.load();
		} catch (IMException e) {
			return true;
		}
		return "true".equals(state.getAttribute("Obsolete"));
	}

	/**
	 * True when the object is invalidated: its file name is in the store state's InvalidObjects
	 * (whitespace-separated). Throws when the file is no DICOM object that can be parsed.
	 */
	public static boolean isDicomFileObsolete(String studyUID, String filePath) throws IOException, IMException {
		DicomParser.parse(filePath);
		StoreState state = new StoreState(studyUID);
		state.load();
		String invalid = state.getAttribute("InvalidObjects");
		return invalid != null && Arrays.asList(invalid.split("\\s+")).contains(new File(filePath).getName());
	}
}
