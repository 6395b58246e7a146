/*
 * Forwards one DICOM object of a study to a peer device and keeps the study's staging state,
 * reference counts and operator log in step with the outcome. parseArguments turns command-line
 * options into the Properties that every other method reads. batchOpen creates the one SendMan
 * shared by all threads and a send process for the peer under the current thread id. runCommand
 * sends through that process using the same thread id, and batchClose deletes it. runCommand and
 * batchClose use s_sendManager without a null check, so batchOpen must have succeeded on the same
 * thread first.
 */
package cases;

import mellevex.dcprocessing.SendMan;
import mellevex.dcprocessing.StudyForwarder;
import mellevex.dicom.DicomTag;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudyAttributes;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ObsolescenceInfo;
import mellevex.util.OperLogEntry;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

public class ObjectForward extends
		IMNetScript {

	/**
	 * Receives the operator log entries written by createLogEntry, at 6 for success and 3 for
	 * failure.
	 */
	static Syslog operLogger = new Syslog("ObjectForward",
			0, IMEnvBase
					.getEnv("LOG_OPER_FACILITY"));

	/**
	 * Diagnostic log: 3 marks failures and 7 marks the numbered progress points #1 to #5 that
	 * runCommand emits.
	 */
	static Syslog genLogger = new Syslog("ObjectForward",
			0, IMEnvBase
					.getEnv("LOG_FACILITY"));

	/**
	 * Shared by all threads and created at most once by checkAndCreateSendMan. Its send processes
	 * are keyed by thread id, so a thread only reaches the process its own batchOpen created.
	 */
	static SendMan s_sendManager = null;

	/**
	 * Registers numeric ids for two child task names. COMMITMENT_SENDER is the name runCommand
	 * later passes to createChildTask, so this must run before any child is started.
	 */
	static void setChildIDs(IMScriptContext context) {
		context.setChildID("COMMITMENT_SENDER", 1);
		context.setChildID("FORWARD_OBJECT", 2);
	}

	/**
	 * Synchronized so that concurrent batchOpen calls cannot each build a SendMan. Once one
	 * exists, it is reused and no new one is made.
	 */
	static synchronized boolean checkAndCreateSendMan() {
		if (s_sendManager != null) {
			return true;
		}

		s_sendManager = new SendMan(IMEnvBase.getEnv("TMP")
				+ "/sendman");

		return s_sendManager != null;
	}

	/**
	 * Maps each recognised option to one property; -E stores the literal "true" that runCommand
	 * compares against. For example, "-s S -o img.dcm -H P -E" gives study=S, file=img.dcm,
	 * hostid=P and hasEditChanges=true. Any other option, a nonzero getopt error or any Throwable
	 * makes the result false, possibly after some properties were already set.
	 */
	protected boolean parseArguments(String args[], java.util.Properties props) {
		String currentOption;

		if (args == null)
			return false;

		boolean ret = true;

		try {
			GetOpt getopt = new GetOpt(args, "s:o:H:u:i:m:C:t:r:E");

			while (null != (currentOption = getopt.getNextOption())) {
				if ("s".equals(currentOption)) {
					props.setProperty("study", getopt.getArgument());
				} else if ("o".equals(currentOption)) {
					props.setProperty("file", getopt.getArgument());
				} else if ("H".equals(currentOption)) {
					props.setProperty("hostid", getopt.getArgument());
				} else if ("r".equals(currentOption)) {
					props.setProperty("pbrFile", getopt.getArgument());
				} else if ("u".equals(currentOption)) {
					props.setProperty("user", getopt.getArgument());
				} else if ("i".equals(currentOption)) {
					props.setProperty("drWatsonId", getopt.getArgument());
				} else if ("m".equals(currentOption)) {
					props.setProperty("drWatsonMessage", getopt.getArgument());
				} else if ("C".equals(currentOption)) {
					props.setProperty("commitHost", getopt.getArgument());
				} else if ("E".equals(currentOption)) {
					props.setProperty("hasEditChanges", "true");
				} else {
					ret = false;
				}
			}

			if (0 != getopt.getError()) {
				ret = false;
			}
		} catch (Throwable t) {
			ret = false;
		}

		return ret;
	}

	/**
	 * The peer is the hostid property; getResources and batchOpen both use it to pick resources
	 * and the send process.
	 */
	protected String getPeer(java.util.Properties props) {
		return props.getProperty("hostid");
	}
	
	/**
	 * Returns -3 for missing arguments and -1 for a missing file; getWatsonMessage reports -1 as
	 * FAILED. It returns 1 for other errors, which getWatsonMessage reports as retries. It returns
	 * 0 on success and also for deliberate skips, so skipped objects are not attempted again.
	 */
	protected int runCommand(java.util.Properties props, int try_count, IMScriptContext context) {
		String study = null;
		String objectfile = null;
		String hostid = null;
		String pbrFile = null;
		String user = null;
		String commitHost = null;
		boolean hasEditChanges = false;

		study = props.getProperty("study");
		objectfile = props.getProperty("file");
		hostid = props.getProperty("hostid");
		pbrFile = props.getProperty("pbrFile");
		user = props.getProperty("user");
		commitHost = props.getProperty("commitHost");
		hasEditChanges = "true".equals(props.getProperty("hasEditChanges"));

		// Study, file and host are all needed to build paths, reference ids and log entries.
		if ((study == null) || (objectfile == null) || (hostid == null)) {
			genLogger.syslog(3,
					"Missing arguments: [" + study + "/" +
					objectfile + "/" + hostid + "]");
			return (-3);
		}
		
		setChildIDs(context);

		boolean obsolete = false;
		boolean invalid_pdf = false;

		// If we are sending a PbR object that is obsolete/invalidated, we will
		// send it anyway.
		boolean isPdf = objectfile.startsWith("PbR.") &&
				!(StudyToolbox.isOrder(study));

		// An obsolete study sets this flag, which also skips the per-file invalidation check
		// below.
		if (ObsolescenceInfo.isStudyObsolete(study)) {
			if (!isPdf) {
				genLogger.syslog(3, "The study " + study
						+ " is nuked/obsoleted");
				return (0);
			} else {
				obsolete = true;
			}
		}

		genLogger.syslog(7, "Object Forward " + study + " "
				+ objectfile + " " + hostid + " #1");

		String storedom = null;
		DotcomDevice selfDevice = null;

		// load the iC info
		try {
			// Without the self device, the next device toward the study top (storedom) cannot be
			// computed, so the job fails with 1.
			selfDevice = DotcomConfig.selfDevice();
		} catch (IMException ime) {
			genLogger
					.syslog(3,
							"Dotcom Configuration contains no information on current device");
			return (1);
		}

		String dirname = RepositoryHandler.getLocation(RepositoryHandler.DATA,
				study);
		String fullFile = dirname + "/" + objectfile;

		File f = new File(fullFile);

		// A missing object returns -1 and writes a failed operator entry.
		if (!f.exists()) {
			createLogEntry(study, objectfile, hostid, user, false,
					"The dicom file does not exist");
			return -1;
		}

		// If this is the external archive that handles orders and we are sending
		// an order,
		// then log an error but return success
		if (StudyToolbox.isOrder(study)) {
			// An order sent to the configured external store is logged as rejected but returns 0,
			// so the job is not repeated.
			String archiveMode = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF,
					"Archive");
			String externalStore = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF,
					"ExternalStore");

			if ("external".equals(archiveMode)
					&& hostid.equals(externalStore)) {
				String errorMsg = "Reject forwarding order to external archive";
				createLogEntry(study, objectfile, hostid, user, false, errorMsg);
				return 0;
			}
		}

		// Only check if the DICOM file is invalidated if the study is not obsolete
		if (!obsolete) {
			try {
				// A file that cannot be parsed returns 1 instead of being skipped.
				if (ObsolescenceInfo.isDicomFileObsolete(study, fullFile)) {
					if (!isPdf) {
						genLogger.syslog(3,
							"The object " + study + "/" + objectfile + " is invalidated");
						return (0);
					} else {
						invalid_pdf = true;
					}
				}
			} catch (Exception e) {
				genLogger.syslog(3,
					"The DICOM object " + study + "/" + objectfile +
					" could not be parsed: " + Helper.throwable2String(e));
				return (1);
			}
		}

		// initialize StoreState
		StoreState ss = new StoreState(study);

		genLogger.syslog(7, "Object Forward " + study + " "
				+ objectfile + " " + hostid + " #2");

		// load most recent storestate information
		try {
			// Loads the recorded state before anything reads it. storedom is the device next to
			// the study top as seen from this device; it decides both the reference ids and
			// whether a commitment follows.
			ss.load();

			// the object data will be sent to storedom
			storedom = ss.getNextToStudyTop(selfDevice);

			// Add study references
			if (selfDevice.isChild(hostid)
					|| selfDevice.isParent(hostid)) {

				// devices the study is already staged on
				String[] staged = ss.getDotcomDevices();

				// make sure it is staged before sending
				boolean alreadyStaged = false;

				// A null staged list means no device is staged yet, so the host is treated as
				// unstaged.
				if (staged != null) {
					for (int xx = 0; xx < staged.length; xx++) {
						if (hostid.equals(staged[xx])) {
							alreadyStaged = true;
							break; // no need to continue anymore
						}
					}
				}

				if (alreadyStaged == false) {
					// mark as staged
					Vector stateArgs = new Vector();

					stateArgs.add("--setstaged");
					stateArgs.add(hostid);
					// Mode 1 is set before modify applies --setstaged for the host. Once recorded,
					// later forwards of the same study to this host skip the staging and reference
					// steps.
					ss.setMode(1);
					ss.modify(stateArgs);

					/*
					 * Create a study reference for this hostId. This reference
					 * is only created if hostid is not the next one to
					 * storedom.
					 */
					if (!hostid.equals(storedom)) {
						ReferenceCounter.createReference("STUDYDIR", study,
								"child_" + hostid);
					}
				}

				// send study attributes if necessary
				StudyAttributes sa = new StudyAttributes(study, hostid,
						context, ss);

				// Attributes are only sent to child or parent devices. A failure returns 1 after
				// staging was already recorded, so a retry goes straight to this step.
				if (sa.setAttributes(false, false) != StudyAttributes.CheckResult.OK) {
					genLogger.syslog(3,
							"Setting study attributes for " + study
									+ " on the target device (" + hostid
									+ ") failed");
					return (1);
				}
			}

			// Create a OBJECTFILE reference that denotes that "commit_<hostid>"
			// is waiting for this file to complete
			if (hostid.equals(storedom)) {
				// This reference is taken before sending. The failure path at 328 removes it
				// again; after a good send it stays for commit_<hostid>.
				ReferenceCounter.addReference("OBJECTFILE", study + "/"
						+ objectfile, "commit_" + hostid);
			}

		} catch (IMException ime) {
			// Any IMException from loading, staging or the attribute step ends the job with 1.
			genLogger.syslog(3,
					"IMException caught when loading storestate.rec file for "
							+ study);
			return (1);
		}

		genLogger.syslog(7, "Object Forward " + study + " "
				+ objectfile + " " + hostid + " #3");

		String objectfile2send = null;

		// The file passed as the PbR is chosen in order: an explicit -r file in the study
		// directory, else the object itself when its name starts with "PbR.", else null. For
		// example, "-o PbR.7" without -r sends fullFile in both roles.
		if (pbrFile != null)
			objectfile2send = dirname + "/" + pbrFile;
		else if (objectfile.startsWith("PbR."))
			objectfile2send = fullFile;

		// One flag file per study, object and host. Its existence is passed to sendObject, a
		// SEND_BROKEN result creates it, and a good send deletes it.
		File flagfile = new File(IMEnvBase.getEnv("TMP")
				+ "/fwdfallback-" + study + "-" + objectfile + "-" + hostid);

		// The thread id picks the send process that batchOpen created on this thread.
		String threadId = Long.toString(Thread.currentThread().getId());
		SendMan.SendResult result = s_sendManager.sendObject(threadId, fullFile,
				objectfile2send, context != null ? context.getJobId() : null,
				flagfile.exists());

		genLogger.syslog(7, "Object Forward " + study + " "
				+ objectfile + " " + hostid + " #4");

		if (!result.isGood()) {
			genLogger.syslog(7, "Object Forward " + study + " "
					+ objectfile + " " + hostid + " #RESULT is error");

			// The file was not sent, so nobody waits for its commitment
			if (hostid.equals(storedom)) {
				ReferenceCounter.removeReference("OBJECTFILE", study + "/"
						+ objectfile, "commit_" + hostid);
			}

			// An unknown device returns 0, so the job ends without further attempts, though the
			// failure is still logged.
			if (result.getCode() == SendMan.ResultCode.SEND_NODEVICE) {
				createLogEntry(study, objectfile, hostid, user, false,
						"Device was not found in the devices table");
				return 0;
			}

			String errorMessage = result.getMessage();

			// The flag file makes the next attempt skip the TS conversion
			if (result.getCode() == SendMan.ResultCode.SEND_BROKEN) {
				try {
					flagfile.createNewFile();
					// A null message becomes "(skip TS conversion at next attempt)"; a message X
					// becomes "X (skip TS conversion at next attempt)".
					errorMessage = errorMessage == null ? "" : errorMessage + " ";
					errorMessage += "(skip TS conversion at next attempt)";
				} catch (IOException e) {
					Helper.ERRORLOG("Flag file " + flagfile.getAbsolutePath()
							+ " could not be created");
				}
			}

			createLogEntry(study, objectfile, hostid, user, false,
					errorMessage);

			// Every other failure returns the exit code that SendMan attaches to the result code.
			return result.getCode().getExitCode();
		}

		// A good result that carries a message is logged as a failed entry. A second, successful
		// entry follows later, so the operator log gets two entries.
		if (result.getMessage() != null)
			createLogEntry(study, objectfile, hostid, user, false,
					result.getMessage());

		if (flagfile.exists())
			flagfile.delete();

		genLogger.syslog(7, "Object Forward " + study + " "
				+ objectfile + " " + hostid + " #5");

		// If hasEditChanges is true it means we are re-sending the study to
		// some archives/devices
		// to apply the modifications from the editor. If the result code is
		// SEND_OK_APPLY and hasEditChanges is true,
		// then we must resend the entire study except for the selected study
		// file
		if (hasEditChanges
				&& result.getCode() == SendMan.ResultCode.SEND_OK_APPLY) {

			// Determine if this is the external archive
			String externalArchive = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF,
					"ExternalStore");
			int deltaCount = 0;

			// Determine if priority is set (Study Priority ID)
			String priority = (String) StudyToolbox.getDICOMTag(dirname + "/"
					+ objectfile, new DicomTag(0x0032, 0x000C));
			// Only the exact value "HIGH" counts as stat.
			boolean isStat = "HIGH".equals(priority);

			// Determine the BATCH resource to use
			String resource = null;

			// The external archive takes precedence over stat; when neither applies, resource
			// stays null.
			if (hostid.equals(externalArchive))
				resource = "DELTA_FORWARD_OBJECT_EXTERNAL";
			else if (isStat)
				resource = "DELTA_FORWARD_OBJECT_HIGH";

			// Read the forwarding rules of the peer
			Collection rulesToObjects = null;

			// An unreadable rules file leaves the rules null, which means the whole study is
			// resent.
			try {
				rulesToObjects = StudyToolbox.readRulesFromFile(dirname
						+ "/.info/fwdrules." + hostid);
			} catch (IOException ioe) {
			}

			// If rules does not exist for peer OR selected rule id is "study"
			// then we will send the entire study
			TreeSet files = null;

			// A null set means every file qualifies. Rules containing "study" also leave it null.
			if (rulesToObjects != null && !rulesToObjects.contains("study")) {
				files = new TreeSet();
				StudyToolbox.collectObjectsByRules(study, rulesToObjects, files, null);
			}

			// Start a new object forward for each deltafile EXCEPT
			// objectfile
			File directory = new File(dirname);
			File[] children = directory.listFiles();

			// Directories, hidden files and the object just sent are skipped; each remaining
			// eligible file starts its own forward to the same host.
			for (int j = 0; j < children.length; j++) {
				if (children[j].isDirectory() || children[j].isHidden())
					continue;

				String filename = children[j].getName();

				if (!objectfile.equals(filename)) {
					if (files == null || files.contains(filename)) {
						DcAutoForward.startForwardToDev(context, study, filename,
								objectfile, resource, hostid, null, false);
						deltaCount++;
					}
				}
			}

			// Log this action
			String logMsg = "Resends entire study to apply edit changes";
			// The edit-resend path returns here, so it never starts a commitment sender.
			createLogEntry(study, objectfile, hostid, user, true, logMsg);
			return 0;
		}
		// Start a new commitment sender if the hostid of this job
		// is the storedom or the external archive
		else if (commitHost != null) {
			genLogger.syslog(7, "Object Forward " + study + " "
					+ objectfile + " " + hostid + " #Send Commitment");

			boolean startCommit = false;

			// A commitment is started for the storedom host, or for the configured external store
			// when the archive mode is "external".
			if (hostid.equals(storedom)) {
				startCommit = true;
			} else {
				String archiveMode = IMEnv.getConfigProperty(
						IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg",
						"Archive");
				if ("external".equals(archiveMode)) {
					String externalStore = IMEnv.getConfigProperty(
							IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg",
							"ExternalStore");

					if (hostid.equals(externalStore)) {
						startCommit = true;
					}
				}
			}

			if (startCommit) {

				String projectName = IMEnvBase
						.getEnv("CASES_HOME");
				// The project name is the last path segment of CASES_HOME; "/opt/cases" gives
				// "cases", which prefixes the CommitmentSender class name. A value without '/' is
				// used whole.
				int index = projectName.lastIndexOf('/');

				if (index != -1) {
					projectName = projectName.substring(index + 1);
				}

				// Study, object and commit host are quoted in the command line so that the child's
				// option parsing keeps each value whole.
				context.createChildTask("COMMITMENT_SENDER", projectName
						+ ".CommitmentSender -f -s \"" + study
						+ "\" -o \"" + objectfile + "\" -H \""
						+ commitHost + "\"", "class");
			}
		}

		String logMessage = null;
		
		// This result counts as good even though nothing was sent, so the entry is marked
		// successful and carries the reason.
		if (result.getCode() == SendMan.ResultCode.SEND_OK_SOPLIST) {
			logMessage = "Not sent due to object is not in the SOP class list";
		}

		createLogEntry(study, objectfile, hostid, user, true, logMessage);

		return 0;
	}
	
	/**
	 * Writes one object-level entry and, when StudyForwarder.needLog approves for this study
	 * directory and host, repeats the same entry at study level. A null user is logged as
	 * "unknown", and a null message leaves the message field unset.
	 */
	void createLogEntry(String study, String objectFile, String hostid, String user, boolean success, String errorMsg) {
		Properties pstudyData = StudyToolbox.getStudyDataForLogs(study);
		user = (user == null) ? "unknown" : user;
		
		OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.OBJECT, "fwd");
		entry.setField(OperLogEntry.FIELD.USER, user);
		entry.setField(OperLogEntry.FIELD.FNAME, objectFile);
		entry.setField(OperLogEntry.FIELD.STUDY, study);
		entry.setField(OperLogEntry.FIELD.PNAME, pstudyData.getProperty("PNAME"));
		entry.setField(OperLogEntry.FIELD.MODALITY, pstudyData.getProperty("MODALITY"));
		entry.setField(OperLogEntry.FIELD.HOST, hostid);
		
		if (errorMsg != null)
			entry.setField(OperLogEntry.FIELD.MESSAGE, errorMsg);
		
		if (success)
			entry.log(operLogger, 6); // Log object-level entry
		else
			entry.log(operLogger, 3);

		// If study is unknown to repository handler, then there are nothing we can do
		String repDir = null;
		boolean needsLog = false;

		try {
			// If the study has no data location, or needLog throws an IOException, only the
			// object-level entry is written.
			if ((repDir = RepositoryHandler.getLocation(RepositoryHandler.DATA,
					study)) != null) {
				needsLog = StudyForwarder.needLog(repDir, hostid);
			}
		} catch (IOException ioe) {
		}

		if (needsLog) {
			entry.setLevel(OperLogEntry.LEVEL.STUDY);
			
			if (success)
				entry.log(operLogger, 6); // Log study-level entry
			else
				entry.log(operLogger, 3);
		}
	}

	/**
	 * Runs only when study, file and host are all present. It releases the forward_<hostid>
	 * reference on the object, the fwd_<objectfile>_<hostid> reference on any PbR file, and
	 * commit_dev_<hostid> when the host is the external store in external archive mode.
	 */
	protected void cleanup(java.util.Properties props) {
		String study = null;
		String objectfile = null;
		String hostid = null;
		String pbrFile = null;

		study = props.getProperty("study");
		objectfile = props.getProperty("file");
		hostid = props.getProperty("hostid");
		pbrFile = props.getProperty("pbrFile");

		if ((null != study) && (null != objectfile) && (hostid != null)) {
			ReferenceCounter.removeReference("OBJECTFILE", study + "/"
					+ objectfile, "forward_" + hostid);
			if (pbrFile != null) {
				ReferenceCounter.removeReference("OBJECTFILE", study + "/" +
					pbrFile, "fwd_" + objectfile + "_" + hostid);
			}

			// If this is the external archive and we are sending to the
			// external archive device,
			// then remove the commit reference
			String archiveMode = IMEnv.getConfigProperty(
					IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg",
					"Archive");

			if ("external".equals(archiveMode)) {
				String externalStore = IMEnv.getConfigProperty(
						IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg",
						"ExternalStore");

				if (hostid.equals(externalStore)) {
					String referenceId = "commit_dev_" + hostid;
					ReferenceCounter.removeReference("OBJECTFILE", study + "/"
							+ objectfile, referenceId);
				}
			}

			return;
		}
	}

	/**
	 * For example, study S, file a.dcm, host P and no user give "Forward DICOM file S/a.dcm to P
	 * [user: null]".
	 */
	protected String toPrintString(java.util.Properties props) {
		String study = null;
		String objectfile = null;
		String hostid = null;
		String pbrFile = null;
		String user = null;

		study = props.getProperty("study");
		objectfile = props.getProperty("file");
		hostid = props.getProperty("hostid");
		pbrFile = props.getProperty("pbrFile");
		user = props.getProperty("user");

		StringBuffer strbuf = new StringBuffer("Forward DICOM file " + study
				+ "/" + objectfile + " to " + hostid + " [user: " + user + "]");

		if (pbrFile != null)
			strbuf.append(" [PbR: " + pbrFile + "]");

		return strbuf.toString();
	}

	/**
	 * Builds an alert only for a final failure or a retry milestone. With code 1 on try 20, the id
	 * is "fwd.P.S.20" and the message "ERROR: Forwarding S to P [Retry #20]". Try 7, code 0 and
	 * codes such as -3 return null.
	 */
	protected DrWatson getWatsonMessage(Properties props, int tryCount, int errorCode) {
		String study = props.getProperty("study");
		String hostId = props.getProperty("hostid");
		String drWatsonId = props.getProperty("drWatsonId", "fwd." + hostId + "." + study);
		String drWatsonMessage = props.getProperty("drWatsonMessage", "Forwarding " + study + " to " + hostId);
		DrWatson drWatson = null;
		
		// -1 always produces an alert, regardless of the try count.
		if (errorCode == -1) {
			drWatsonId += ".failed";
			drWatsonMessage = "FAILED: " + drWatsonMessage;
			drWatson = new DrWatson(drWatsonId, 1, 0, drWatsonMessage);	
		} else if (errorCode > 0 && (tryCount % 10) == 0) {
			drWatsonId += "." + tryCount;
			drWatsonMessage = "ERROR: " + drWatsonMessage + " [Retry #" + tryCount + "]";
			drWatson = new DrWatson(drWatsonId, 1, 0, drWatsonMessage);
		}
				
		return drWatson;
	}
	

	protected String getDisplayName(java.util.Properties props) {
		return "Forwards DICOM object to peer";
	}

	/**
	 * "1PST" returns the study and "1PPE" the host, each with a fallback text; any other key is
	 * handled by the superclass.
	 */
	protected String getProperty(String key, Properties props) {
		if ("1PST".equals(key)) {
			return props.getProperty("study", "Unknown study");
		} else if ("1PPE".equals(key)) {
			return props.getProperty("hostid", "Unknown peer");
		}

		return super.getProperty(key, props);
	}

	/**
	 * Always reserves the peer's DICOM device resource, plus one batch resource. The batch is
	 * shared per peer when KEEP_ALIVE_BETWEEN_STUDIES is "true" or unset; otherwise it is per
	 * study, so study "1.2.3" on peer P gives "Batch.ForwardTo_P_1_2_3".
	 */
	protected List<String> getResources(Properties props) {
		List list = new ArrayList<String>();
		String peer = getPeer(props);
		list.add("System.NET.Devices:" + peer + ".DICOM");

		IMEnv.debugLog("ObjectForward "
				+ "KEEP_ALIVE_BETWEEN_STUDIES setting for " + peer
				+ " is "
				+ IMEnv.getConfigProperty(IMEnvBase
						.getEnv("DICOM_VAR") + "/devices/" + peer + ".cfg",
						"KEEP_ALIVE_BETWEEN_STUDIES", "true"));

		String keepAlive = IMEnv.getConfigProperty(IMEnvBase
				.getEnv("DICOM_VAR") + "/devices/" + peer + ".cfg",
				"KEEP_ALIVE_BETWEEN_STUDIES", "true");

		if ("true".equals(keepAlive)) {
			IMEnv.debugLog("ObjectForward " + "BATCH RESOURCE: "
					+ "[Batch.ForwardTo_" + peer + "]");

			list.add("Batch.ForwardTo_" + peer);
		} else {
			IMEnv.debugLog("ObjectForward " + "BATCH RESOURCE: "
					+ "[Batch.ForwardTo_" + peer + "_"
					+ props.getProperty("study") + "]");
			list
					.add("Batch.ForwardTo_"
							+ peer
							+ "_"
							+ props.getProperty("study", "unknown").replace(
									".", "_"));
		}

		return list;
	}

	/**
	 * Deletes the send process that batchOpen created for this thread.
	 */
	@Override
	protected boolean batchClose(Properties props, int code) {
		String threadId = Long.toString(Thread.currentThread().getId());
		s_sendManager.deleteProcess(threadId);
		return true;
	}

	/**
	 * Returns 1 when no SendMan exists, when the peer is down, or when no process can be created;
	 * it returns -1 when no peer is set. On 0, a send process for the peer exists under this
	 * thread's id for runCommand to use.
	 */
	@Override
	protected int batchOpen(Properties props, int code) {
		String peer;

		if (!checkAndCreateSendMan()) {
			genLogger.syslog(3, "Send Manager could not be started");
			return 1;
		}

		if ((peer = getPeer(props)) == null) {
			genLogger.syslog(3, "Peer is null");
			return -1;
		}

		if (isPeerDown(peer)) {
			return 1;
		}
		
		String threadId = Long.toString(Thread.currentThread().getId());

		return s_sendManager.createProcess(threadId, peer) ? 0 : 1;
	}
}
