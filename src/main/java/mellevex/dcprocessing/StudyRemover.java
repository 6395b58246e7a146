package mellevex.dcprocessing;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

/** Removes studies, or sets them obsolete; a study that is still referenced (ReferenceCounter) is kept. */
public class StudyRemover {

	/** Removes the study's files and its row; false when it is referenced or that failed. */
	public static boolean nukeStudy(Object session, String studyUID, String folder, String user, boolean shortcut) {
		if (ReferenceCounter.isReferenced(studyUID)) {
			Helper.ERRORLOG("StudyRemover", studyUID + " is referenced, not deleted");
			return false;
		}
		try {
			PreparedStatement s = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
			s.setString(1, studyUID);
			s.executeUpdate();
		} catch (SQLException e) {
			Helper.ERRORLOG("StudyRemover", "deleting " + studyUID + ": " + e);
			return false;
		}
		for (String area : new String[] { RepositoryHandler.DATA, RepositoryHandler.CACHE }) {
			String dir = RepositoryHandler.getLocation(area, studyUID);
			if (dir != null) {
				Helper.removeDirectoryRecursively(dir);
			}
		}
		Helper.INFOLOG("Study " + studyUID + " deleted [" + user + "]");
		return true;
	}

	/** Sets the study obsolete (Obsolete=true in its store state); false when it is referenced or that failed. */
	public static boolean obsoleteStudy(Object session, String studyUID, String folder, String user) {
		if (ReferenceCounter.isReferenced(studyUID)) {
			Helper.ERRORLOG("StudyRemover", studyUID + " is referenced, not set obsolete");
			return false;
		}
		StoreState state = new StoreState(studyUID);
		Vector<String> args = new Vector<String>();
		args.add("--obsolete");
		args.add("true");
		try {
			state.load();
			state.modify(args);
		} catch (IMException e) {
			Helper.ERRORLOG("StudyRemover", "setting " + studyUID + " obsolete: " + e);
			return false;
		}
		Helper.INFOLOG("Study " + studyUID + " set obsolete [" + user + "]");
		return true;
	}

	/** Removes the study's row from the folder (a shortcut), unless it is referenced. */
	public static void removeStudy(Object session, String studyUID, String folder, String user, boolean shortcut) throws SQLException {
		if (ReferenceCounter.isReferenced(studyUID)) {
			Helper.ERRORLOG("StudyRemover", studyUID + " is referenced, not removed from " + folder);
			return;
		}
		PreparedStatement s = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=? and FOLDER<=>?");
		s.setString(1, studyUID);
		s.setString(2, folder);
		s.executeUpdate();
		Helper.INFOLOG("Study " + studyUID + " removed from " + folder + " [" + user + "]");
	}
}
