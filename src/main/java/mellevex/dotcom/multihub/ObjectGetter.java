package mellevex.dotcom.multihub;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.OperLogEntry;
import mellevex.util.RepositoryHandler;
import mellevex.util.Syslog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/** Fetches the objects of a study from a source hub */
public class
ObjectGetter implements Serializable {
	private static final long serialVersionUID = 1;
	static final Syslog OPER_LOGGER = new Syslog("cmh_getobjects", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
	/** Sessions whose preparation runs in this process */
	static final Set<String> PREPARING = Collections.synchronizedSet(new TreeSet<String>());

	String study;
	String user;
	String cmhSession;
	String sourceHub;

	// set by caller
	String targetHub;
	List<String> except;
	Boolean addReports;
	Boolean addImages;
	Boolean addShortcuts;

	public
	ObjectGetter(String studyUID, String sessionUID, String srcHub){
		sourceHub = srcHub;
		study = studyUID;
		cmhSession = sessionUID;
		user = null;
		targetHub = null;
		except = new LinkedList<String>();
		// Every content flag starts false, so unless the caller sets one the tarball holds only
		// CONTENT.
		addReports = false;
		addImages = false;
		addShortcuts = false;
	}

	/** Run the preparation in a separate thread */
	Boolean runPrepare(final IMSession is) {
		final OperLogEntry logEntry = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "cmhmove");
		logEntry.setBasicStudyFields(is, study);
		logEntry.setField(OperLogEntry.FIELD.USER, user);
		logEntry.setField(OperLogEntry.FIELD.HOST, targetHub);

		File workDir = workDirFor(cmhSession);
		if (workDir == null) {
			Helper.ERRORLOG("GetObjects", "invalid session identifier " + cmhSession);
			logEntry.setLevel(OperLogEntry.LEVEL.STUDY);
			logEntry.setField(OperLogEntry.FIELD.FNAME, "");
			logEntry.setField(OperLogEntry.FIELD.MESSAGE, "Invalid session identifier");
			logEntry.log(OPER_LOGGER, 3);
			return false;
		}
		// mkdir fails when the directory already exists, so each session identifier can be
		// prepared only once on this hub.
		if (!workDir.mkdir()) {
			Helper.ERRORLOG("GetObjects", "working directory " + workDir.getAbsolutePath()
					+ " could not be created");
			logEntry.setLevel(OperLogEntry.LEVEL.STUDY);
			logEntry.setField(OperLogEntry.FIELD.FNAME, "");
			logEntry.setField(OperLogEntry.FIELD.MESSAGE, "Temporary directory could not be created");
			logEntry.log(OPER_LOGGER, 3);
			return false;
		}
		// Preparation runs in the background; true only means the thread was started, and pollers
		// wait for the "done" file.
		Thread t = new Thread(new Runnable() {
			public void run() {
				boolean success = false;
				try {
					success = prepareObjects(is, workDir, logEntry);
				} catch (IOException e) {
					Helper.ERRORLOG("GetObjects", "Exception: " + Helper.throwable2String(e));
				} catch (SQLException e) {
					Helper.ERRORLOG("GetObjects", "Exception: " + Helper.throwable2String(e));
				} finally {
					// The "done" file is written only after prepareObjects has returned or thrown,
					// so its presence means the tarball is final; it holds "true" or "false".
					File donefile = new File(workDir,"done");
					try {
						FileWriter doneWriter;
						doneWriter = new FileWriter(donefile);
						doneWriter.write(Boolean.toString(success));
						doneWriter.close();
					} catch (IOException e) {
						Helper.ERRORLOG("GetObjects", "Exception when creating 'done' file: " + Helper.throwable2String(e));
						// Without a "done" file a poller would wait forever, so the directory is
						// removed instead and the check then throws "Working directory does not
						// exist".
						Helper.removeDirectoryRecursively(workDir.getAbsolutePath());
					}
					PREPARING.remove(cmhSession);
				}
			}
		});
		PREPARING.add(cmhSession);
		t.start();
		return true;
	}

	/** Packs the selected files of the study into a tarball in the working directory */
	boolean
	prepareObjects(IMSession is, File workDir, OperLogEntry logEntry)
	throws IOException, SQLException {
		Set<String> removeFromImages = new TreeSet<String>();
		// A TreeSet drops duplicate exclusions, and each name is consumed on its first match in
		// the loop below.
		if (!except.isEmpty())
			removeFromImages.addAll(except);

		// With images, two exclusions and reports this gives "move images [except: 2] and
		// report(s)".
		StringBuffer buf = new StringBuffer();
		buf.append("move ");
		if (addImages) {
			buf.append("images");
			if (removeFromImages.size() > 0) {
				buf.append(" [except: " + removeFromImages.size() + "]");
			}
		}
		if (addReports) {
			if (addImages) buf.append(" and ");
			buf.append("report(s)");
		}
		logEntry.setField(OperLogEntry.FIELD.MESSAGE, buf.toString());
		logEntry.log(OPER_LOGGER, 6);

		String studyDirStr = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
		if (studyDirStr == null) {
			Helper.ERRORLOG("GetObjects", "Getting study directory for " + study + " failed");
			return false;
		}

		File studyDir = new File(studyDirStr);
		File[] fileArray = studyDir.listFiles();
		if (fileArray == null) {
			Helper.ERRORLOG("GetObjects", "Listing study directory " + studyDirStr
					+ " failed");
			return false;
		}

		File tarFile = new File(workDir, "objects.tar.gz");
		File fileListFile = new File(workDir, "objects.tar.ls");
		File keepFileListFile = new File(workDir, "objects.all.ls");
		File chmStudyFile = new File(workDir, "CONTENT");

		try (BufferedWriter contentWriter = new BufferedWriter(new FileWriter(chmStudyFile));
		     BufferedWriter writer = new BufferedWriter(new FileWriter(fileListFile));
		     BufferedWriter keepWriter = new BufferedWriter(new FileWriter(keepFileListFile))) {

			contentWriter.append("chmStudyDir=\"").append(studyDirStr).append("\"\n");

			// Per-file log entries below are object level; the failure path sets the level back to
			// STUDY.
			logEntry.setLevel(OperLogEntry.LEVEL.OBJECT);
			logEntry.setField(OperLogEntry.FIELD.MESSAGE, "");
			for (File elem : fileArray) {
				String iuid = elem.getName();
				// Hidden entries are left out of both lists.
				if (iuid.startsWith(".")) continue;
				//temporarly we want to keep all the files, so save them into another file too
				keepWriter.write(elem.getName());
				keepWriter.newLine();

				//check whether file should be copied:
				boolean isRemove = removeFromImages.remove(iuid);
				// Exclusions apply to reports as well as images.
				if (isRemove) continue;
				// Files named with these prefixes are reports; everything else counts as an image.
				boolean isReport = iuid.startsWith("SRt.") || iuid.startsWith("PbD.");
				if (!(isReport? addReports : addImages)) continue;

				//we want to keep this file ==> copy it
				logEntry.setField(OperLogEntry.FIELD.FNAME, iuid);
				logEntry.log(OPER_LOGGER, 6);

				//write list-of-files to tar file
				writer.write(elem.getAbsolutePath());
				writer.newLine();
			}

			if (addShortcuts) {
				int counter = 0;
				// STYIUID!=SRCSTUDY keeps the study itself out; shortcut directories go only into the
				// keep list and CONTENT, never into the tarball.
				try (PreparedStatement s = IMEnv.getDB().prepareStatement("select STYIUID, FOLDER from " + IMEnvBase.getEnv("STUDYTBL") + " where SRCSTUDY=? AND STYIUID!=SRCSTUDY")) {
					s.setString(1, study);
					ResultSet rs = s.executeQuery();
					while (rs.next()) {
						// Shortcuts are numbered from 0, and chmNumShortcuts equals the number of rows, so
						// with two rows the keys are chmShortcut0_* and chmShortcut1_* and the count is
						// "2".
						String prefix = "chmShortcut" + counter;
						String shortcutDirStr = RepositoryHandler.getLocation(RepositoryHandler.DATA, rs.getString("STYIUID"));
						keepWriter.write(shortcutDirStr);
						keepWriter.newLine();

						contentWriter.append(prefix).append("_DIR=\"").append(shortcutDirStr).append("\"\n");
						contentWriter.append(prefix).append("_FOLDER=\"").append(rs.getString("FOLDER")).append("\"\n");

						++counter;
					}
					rs.close();
				}
				contentWriter.append("chmNumShortcuts=\"").append(Integer.toString(counter)).append("\"\n");
			}
			// All writers must be closed before tar runs, or it could read truncated lists.
			keepWriter.close();
			contentWriter.close();

			//add chmStudy to file list
			writer.append(chmStudyFile.getName());
			writer.newLine();
			writer.close();
		}

		//tar the critical files:
		String[] cmdArr = {
			"tar",
			"czf", tarFile.getAbsolutePath(),
			"-C", workDir.getAbsolutePath(),
			"--files-from", fileListFile.getAbsolutePath()
		};
		if ( Helper.runCommandEx(cmdArr, null).getExitCode() != 0) {
			logEntry.setLevel(OperLogEntry.LEVEL.STUDY);
			logEntry.setField(OperLogEntry.FIELD.FNAME, "");
			logEntry.setField(OperLogEntry.FIELD.MESSAGE, "An error occured while moving the images");
			logEntry.log(OPER_LOGGER, 3);
			return false;
		}

		return true;
	}

	/** Check if files are prepared*/
	Boolean
	checkFile() throws IMException {
		File workDir = workDirFor(cmhSession);
		if (workDir == null) {
			throw new IMException("Invalid session identifier");
		}

		if (!workDir.exists()) {
			Helper.ERRORLOG("GetObjects.check", "working directory " + workDir.getAbsolutePath()
					+ " does not exist");
			throw new IMException("Working directory does not exist");
		}

		File doneFile = new File(workDir, "done");
		if (!doneFile.exists()) {
			return null;
		}

		// Returns null while preparation is still running, then true or false from the "done"
		// file.
		return "true".equals(Helper.readTextFile(doneFile.getAbsolutePath()).trim());
	}

/**
 * Get tar file from source hub machine (using dotcom)
 */
	public void
	getObjects(File tarFile)
	throws IMException, SQLException, IOException, ClassNotFoundException, InterruptedException {
		String firstHop = DotcomConfig.getConfig().getServerNameTowards(sourceHub);
		if (firstHop == null) {
			throw(new IMException("Invalid source hub " + sourceHub + ": no route to hub in dotcom configuration"));
		}

		if (!DotcomConfig.selfDevice().isChild(firstHop)) {
			throw(new IMException("Invalid source hub " + sourceHub + ": invalid route to hub; " + firstHop + " is not 'downward'"));
		}
		RMISubstitute.RMIContext rc = new RMISubstitute.RMIContext();

		// This object is serialized as the call argument, so the user, target hub, exceptions and
		// flags must be set before this call.
		Boolean success = (Boolean) RMISubstitute.invokeThere(
			rc, firstHop,
			ObjectGetter.class, "rmiPrepareObjects",
			new Object[] { this }
		);
		if (!success) {
			throw new IMException("Could not start preparing study at " + sourceHub);
		}

		//This is annoying, but I don't have much of a choice:
		//I have to check via RMI whether I should start the tarball download
		while (true) {
			// Polls every 200 ms; the loop ends once a "done" file exists, whatever its value, once
			// the source hub prepares nothing for the session, or when the remote call throws.
			Thread.sleep(200);
			Boolean filesExist = (Boolean) RMISubstitute.invokeThere(
				rc, firstHop,
				ObjectGetter.class, "rmiAreObjectsPrepared",
				new Object[] { sourceHub, cmhSession }
			);
			if (filesExist != null) break;
		}

		//Now, we can download the tar file via getObjects.jsp
		StringBuilder query = new StringBuilder();
		query.append("cSession=").append(Helper.URLEncodeUTF8(cmhSession));
		query.append("&cSourceHub=").append(Helper.URLEncodeUTF8(sourceHub));

		Properties responseMeta = new Properties();
		Dotcom.getHttpPage(tarFile, firstHop, "/dotcom/getObjects.jsp", query.toString(), null, responseMeta);
		// A 200 response is not enough; an IM_INTERRUPTED header of "true" also counts as failure.
		if (!"200".equals(responseMeta.getProperty("HTTP_RESPONSE_CODE")) || "true".equals(responseMeta.getProperty("IM_INTERRUPTED"))) {
			Helper.ERRORLOG("ObjectGetter", "/dotcom/getObjects.jsp failed. Response headers: " + Helper.toString(responseMeta));
			throw new IMException("Downloading object files from " + sourceHub + " failed");
		}
	}

/**
 * This one gets called by the server on the source side; it forwards the call if necessary and
 * asks for the operation to be performed if this is the source hub
 */
	public static Boolean rmiPrepareObjects(RMISubstitute.RMIContext rc, ObjectGetter getObj)
	throws IMException, SQLException, IOException, ClassNotFoundException {
		// A db-only device forwards one hop further; each hop checks that the next one is its
		// child, so the request only travels downward.
		if (DotcomConfig.selfDevice().isDbOnly()) {
			String firstHop = DotcomConfig.getConfig().getServerNameTowards(getObj.sourceHub);
			if (firstHop == null) {
				throw(new IMException("Invalid source hub " + getObj.sourceHub + ": no route to hub in dotcom configuration"));
			}
			if (!DotcomConfig.selfDevice().isChild(firstHop)) {
				throw(new IMException("Invalid source hub " + getObj.sourceHub + ": invalid route to hub; " + firstHop + " is not 'downward'"));
			}
			return (Boolean) RMISubstitute.invokeThere(
				rc, firstHop,
				ObjectGetter.class, "rmiPrepareObjects",
				new Object[] { getObj }
			);
		}
		// Only the source hub itself may prepare the objects.
		if (!DotcomConfig.selfId().equals(getObj.sourceHub)) {
			throw(new IMException("Called at the wrong hub - '" + DotcomConfig.selfId() + "' != '" + getObj.sourceHub + "'"));
		}
		return getObj.runPrepare(IMSession.getSession());
	}

/**
 * This one gets called by the server on the source side; it forwards the call if necessary and
 * checks whether the file already exists on this machine
 */
	public static Boolean rmiAreObjectsPrepared(RMISubstitute.RMIContext rc, String srcHub, String session)
	throws IMException, SQLException, IOException, ClassNotFoundException {
		if (DotcomConfig.selfDevice().isDbOnly()) {
			String firstHop = DotcomConfig.getConfig().getServerNameTowards(srcHub);
			if (firstHop == null) {
				throw(new IMException("Invalid source hub " + srcHub + ": no route to hub in dotcom configuration"));
			}
			if (!DotcomConfig.selfDevice().isChild(firstHop)) {
				throw(new IMException("Invalid source hub " + srcHub + ": invalid route to hub; " + firstHop + " is not 'downward'"));
			}
			return (Boolean) RMISubstitute.invokeThere(
				rc, firstHop,
				ObjectGetter.class, "rmiAreObjectsPrepared",
				new Object[] { srcHub, session }
			);
		}

		File workDir = workDirFor(session);
		if (workDir == null) {
			throw new IMException("Invalid session identifier");
		}

		if (!workDir.exists()) {
			Helper.ERRORLOG("GetObjects.check", "working directory " + workDir.getAbsolutePath()
					+ " does not exist");
			throw new IMException("Working directory does not exist");
		}

		File doneFile = new File(workDir, "done");
		if (!doneFile.exists()) {
			return PREPARING.contains(session) ? null : false;
		}

		// Returns null while preparation is still running, then true or false from the "done"
		// file; false too when no preparation runs and none finished (the hub was restarted).
		return "true".equals(Helper.readTextFile(doneFile.getAbsolutePath()).trim());
	}

	/** Working directory of a session below TMP, or null if the session does not name a single entry there */
	public static File workDirFor(String session) {
		// The session must not contain a path separator or resolve to another name: "a/b" gives a
		// last component "b" that differs from "getobjects.a/b", so the result is null.
		String name = "getobjects." + session;
		File workDir = new File(IMEnvBase.getEnv("TMP") + "/" + name);
		return name.equals(workDir.getName()) ? workDir : null;
	}

	public void setUser(String uid) {
		user = uid;
	}
	public void setTargetHub(String hub) {
		targetHub = hub;
	}
	public void addExcept(String iuid) {
		except.add(iuid);
	}
	public void setAddReports(Boolean value) {
		addReports = value;
	}
	public void setAddImages(Boolean value) {
		addImages = value;
	}
	public void setAddShortcuts(Boolean value) {
		addShortcuts = value;
	}
}
