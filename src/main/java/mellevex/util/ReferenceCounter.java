package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * References that keep a study (STUDYDB, STUDYDIR) or an object file (OBJECTFILE, id
 * "&lt;study&gt;/&lt;file&gt;") from being removed while tasks need it; each reference names its holder.
 * They are kept in .info/references.rec of the study directory, one key per kind and id, one line
 * per holder, under a file lock, so that the task daemon and the web server see the same counts.
 */
public class ReferenceCounter {

	/** Adds a holder; false when the study or the object file does not exist. */
	public static boolean addReference(String kind, String id, String holder) {
		return change(kind, id, holder, true, true);
	}

	/** The same; n is the caller's count of the uses it covers, one holder line stands for them. */
	public static boolean addReference(String kind, String id, String holder, int n) {
		return addReference(kind, id, holder);
	}

	/** Adds a holder without checking that the object file exists (the study must). */
	public static boolean createReference(String kind, String id, String holder) {
		return change(kind, id, holder, true, false);
	}

	/** Drops one reference of the holder; false when it held none. */
	public static boolean removeReference(String kind, String id, String holder) {
		return change(kind, id, holder, false, false);
	}

	/** Whether anything holds the study or one of its object files. */
	public static boolean isReferenced(String studyUID) {
		String studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyUID);
		IMMultiValProperties refs = new IMMultiValProperties();
		if (studyDir != null) {
			refs.recRead(studyDir + "/.info/references.rec");
		}
		return !refs.isEmpty();
	}

	private static synchronized boolean change(String kind, String id, String holder, boolean add, boolean mustExist) {
		int slash = id.indexOf('/');
		String studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, slash < 0 ? id : id.substring(0, slash));
		if (studyDir == null || (mustExist && slash >= 0 && !new File(studyDir, id.substring(slash + 1)).exists())) {
			return false;
		}
		new File(studyDir, ".info").mkdirs();
		String file = studyDir + "/.info/references.rec";
		try (RandomAccessFile lockFile = new RandomAccessFile(studyDir + "/.info/references.lock", "rw");
				FileLock lock = lockFile.getChannel().lock()) {
			IMMultiValProperties refs = new IMMultiValProperties();
			refs.recRead(file);
			String key = kind + "." + id;
			List<String> holders = new ArrayList<String>();
			if (refs.containsKey(key)) {
				holders.addAll(Arrays.asList(refs.getPropertyArray(key)));
			}
			boolean changed = add ? holders.add(holder) : holders.remove(holder);
			if (holders.isEmpty()) {
				refs.remove(key);
			} else {
				refs.setPropertyArray(key, holders.toArray(new String[0]));
			}
			refs.recWrite(file);
			return changed;
		} catch (IOException e) {
			Helper.ERRORLOG("ReferenceCounter", file + ": " + e);
			return false;
		}
	}
}
