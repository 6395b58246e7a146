package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * The store areas: DATA holds a directory for each study (its object files and the hidden .info/
 * folder), CACHE the frame files of the objects. Their roots are the settings DATA_HOME and CACHE_HOME.
 */
public class RepositoryHandler {

	public static final String DATA = "DATA_HOME";
	public static final String CACHE = "CACHE_HOME";

	/** The directory of the study in the area, or null when the study has none or names no single entry of the area. */
	public static String getLocation(String area, String studyUID) {
		File dir = new File(IMEnvBase.getEnv(area), studyUID);
		boolean entry = studyUID.equals(dir.getName()) && !studyUID.equals(".") && !studyUID.equals("..");
		return entry && dir.isDirectory() ? dir.getAbsolutePath() : null;
	}

	/** The directory relPath in the area, created when missing. */
	public static String createDirectory(String area, String relPath, boolean forWriting) {
		File dir = new File(IMEnvBase.getEnv(area), relPath);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
