package mellevex.dcprocessing;

import mellevex.util.RepositoryHandler;

import java.io.File;
import java.util.Arrays;

/**
 * The object files of a study in the repository ($DATA_HOME/&lt;study&gt;/), in name order. Directories
 * and hidden files, such as .info, are left out. It is valid when the study has a directory there.
 */
class StudyStreamTable {

	File[] files = null;

	StudyStreamTable(ImageStreamer streamer, String studyId) {
		String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyId);
		if (dir == null)
			return;
		files = new File(dir).listFiles(f -> f.isFile() && !f.getName().startsWith("."));
		Arrays.sort(files);
	}

	boolean isValid() {
		return files != null;
	}
}
