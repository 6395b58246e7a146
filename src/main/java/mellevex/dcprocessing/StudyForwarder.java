package mellevex.dcprocessing;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskToolbox;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;
import mellevex.util.OperLogEntry;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 *  The study forwarder takes care of sending a study to
 *  another site.
 */
public class StudyForwarder
{
	String m_study;
	boolean m_keepSendingUpdates;
	String m_target;
	String m_user;
	Vector<String> m_rules; // may be null if study is forwarded as a whole
	String m_studyDir;
	String m_error;	// error text used for logging
	String m_pid;
	Collection<String> m_objects;
	String m_pbrFile;		// PbR object file name
	IMScriptContext m_taskContext;	// context for this task to run

	private static final String LOG_IDENT = "StudyForwarder";

	// use like that: synchronized (LOG_IDENT) { .... }
	/** Returns true if learned that a device needs to be logged for a forwarded study
	* The learning is insured by creating a configuration file .info/afwdlogged_<device>
	*
	* @param studyDir The study directory that is forwarded
	* @param alias The alias name of the target device
	*
	* @return False if .info/afwdlogged_<device> existed before the call, true if it did not
	*         exist but was created during the call.
	*
	* @exception IOException Will be thrown if dir(.info) could not be created
	*/
	public static boolean needLog(String studyDir, String alias) throws IOException
	{
		// The lock is the interned literal "StudyForwarder", so this block also excludes every
		// other block synchronized on LOG_IDENT. This makes the exists/mkdir/create sequence
		// atomic per JVM.
		synchronized (LOG_IDENT)
		{
			if (alias == null)
			{
				Helper.ERRORLOG("device is null! for study:" + studyDir);
				return false;
			}

			String devLogFile = studyDir + "/" + ".info" + "/afwdlogged_" + alias;
			File dir = new File(studyDir + "/" + ".info");
			if (!dir.exists())
			{
				dir.mkdir();
			}

			File f = new File(devLogFile);
			// createNewFile is atomic. Of several callers for the same study and alias, only the
			// first gets true; later ones get false until the marker file is removed. If .info
			// could not be created, this throws IOException.
			return f.createNewFile();
		}
	}

	private StudyForwarder(IMScriptContext context, String study, String target, String user, boolean keepSendingUpdates, Collection<String> rules)
	{
		m_study = study;
		m_target = target;
		m_user = user == null ? "system" : user;
		m_keepSendingUpdates = keepSendingUpdates;
		m_rules = null;
		m_studyDir = null;
		m_pbrFile = null;
		m_objects = null;
		m_error = null;

		if (context != null)
		{
			m_taskContext = context;
		}
		else
		{
			m_taskContext = new IMScriptContext(new IMScriptContext.JobInfo(user, "Forwarding study to peer"));
		}

		if (rules != null)
		{
			m_rules = new Vector<String>(rules);
		}

		m_pid = null;
	}

	/// check for a valid study and do initializations
	/// @return true if everything went well
	private boolean checkAndInit()
	{
		// get study location and params
		m_studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);

		if ( m_studyDir == null || !(new File(m_studyDir).exists() ) )
		{
			m_error = "The study directory does not exist";
			return false;
		}

		// increase reference counter to protect the study during forward process
		m_pid = "" + Helper.getCounter();

		if (!ReferenceCounter.addReference("STUDYDB", m_study, "forward_" + m_pid, 2))
		{
			m_error = "Reference Counter for the study study does not exist";
			return false;
		}

		return true;
	}

	/// do necessary cleanup after forwarding
	public void cleanup()
	{
		/// study unlocking: drop reference counter
		if (m_pid == null)
		{
			// A null m_pid means checkAndInit never got as far as taking a reference, for example
			// when the study directory was missing.
			return;
		}

		ReferenceCounter.removeReference("STUDYDB", m_study, "forward_" + m_pid);
	}

	/**
	* collect objects to be forwarded
	*
	* @return always true
	*/
	public boolean collectFiles()
	{
		// collect bunch of objects
		m_objects = new TreeSet<String>();

		// collect bunch of objects according rules
		if (m_rules != null)
		{
			// m_objects is a TreeSet, so the PbR chosen is the lexically smallest name starting
			// with "PbR.".
			StudyToolbox.collectObjectsByRules(m_study, m_rules, m_objects, null);
			// get PbR file name for all objects to be forwarded
			for (String obj : m_objects)
			{
				if (obj.startsWith("PbR."))
				{
					m_pbrFile = obj;
					break;
				}
			}

			return true;
		}

		// collect all objects (no rules are being used)
		String [] fileNames = new File(m_studyDir).list();

		if (fileNames != null)
		{
			for (int i = 0; i < fileNames.length; i++)
			{
				// Skipping dot entries keeps .info and its marker, rules and SR files out of the
				// object set.
				if (fileNames[i].startsWith("."))
				{
					continue;
				}

				// detect PbR object file i.e. starts with "PbR."
				if (fileNames[i].startsWith("PbR.") && m_pbrFile == null)
				{
					m_pbrFile = fileNames[i]; // store PbR file name
				}

				m_objects.add(fileNames[i]);
			}
		}

		return true;
	}

	/**
	* Determine whether a study is high priority (stat)
	*
	* @param study The STYIUID of the study to check
	*
	* @return True if the study is a high priority (STAT) study, false otherwise
	*/
	static boolean isHighPriority(String study)
	{
		// First look in the database
		try (PreparedStatement selectCmd = IMEnv.getDB().prepareStatement(
					"select PRIORITY from " + IMEnvBase.getEnv("STUDYTBL") +
					" where STYIUID=?"))
		{
			selectCmd.setString(1, study);
			ResultSet resultSet = selectCmd.executeQuery();

			if (resultSet.next())
			{
				int priority = resultSet.getInt("PRIORITY");
				resultSet.close();

				// Only a PRIORITY value of 10 counts as high priority. A row with any other value
				// returns false without looking at the files.
				return priority == 10;
			}

			// When no row is found, or when an SQLException occurs, the PbR files are checked
			// instead.
			resultSet.close();
		}
		catch (java.sql.SQLException ex)
		{
		}

		// Not found in the database: check the PbR objects in the study directory
		String studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);

		// Might be deleted yet
		if (studyDir == null || !(new File(studyDir).exists()))
		{
			return false;
		}

		try
		{
			String[] pbrFiles = (new File(studyDir)).list(new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					return name.startsWith("PbR.");
				}
			});

			// if a study has no PbR it also can't be high priority
			if (pbrFiles == null)
			{
				return false;
			}

			String[] cmd = new String[4];

			cmd[0] = IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dcmdump";
			// +P limits the dump to the tag given in the next element. cmd[3] is overwritten for
			// each PbR file.
			cmd[1] = "+P";
			cmd[2] = "0032,000c"; // Study Priority

			for (int i = 0; i < pbrFiles.length; i++)
			{
				cmd[3] = studyDir + "/" + pbrFiles[i];

				String dump = Helper.runCommand(cmd, null);

				if (dump != null && dump.indexOf("HIGH") != -1) // "HIGH" anywhere in the dump is treated as stat
				{
					return true;
				}
			}

			return false;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/**
	* forward a study to specified target host (alias)
	*
	* @param reference Reference for task
	* @param message Error message to be used for task in case of failing
	*
	* @return True if everything coul be done
	*/
	public boolean doForward(String reference, String message)
	{
		// This must run before collectFiles(), which lists m_studyDir when no rules are given.
		// Each failure sets m_error, which log() reports.
		if (!checkAndInit())
		{
			return false;
		}

		if (!collectFiles())
		{
			return false;
		}

		String objectClass = "DELTA_FORWARD_OBJECT_SF";

		if (m_keepSendingUpdates)
		{
			IMEnv.debugLog("Keep Sending Updates to " + m_target + " for " + m_study);

			try
			{
				StoreState studyState = new StoreState(m_study);

				studyState.load();

				String fwdFile = m_studyDir + "/" + ".info" + "/" + "fwdrules." + m_target;
				boolean deviceLogging = true;
				// ForwardDevices is a whitespace-separated list. The device is added to it, and
				// its marker file created, only the first time it is seen for this study.
				String fwdDevices = studyState.getAttribute("ForwardDevices");

				if (fwdDevices != null)
				{
					StringTokenizer toks = new StringTokenizer(fwdDevices);

					while (toks.hasMoreTokens())
					{
						if (m_target.equals(toks.nextToken()))
						{
							deviceLogging = false;
						}
					}
				}

				if (deviceLogging)
				{
					IMEnv.debugLog(m_target + " needs to be added to ForwardDevices for " + m_study);

					Vector<String> forwardArgs = new Vector<String>();
					forwardArgs.add("--fwddevice");
					forwardArgs.add(m_target);
					studyState.modify(forwardArgs);

					needLog(m_studyDir, m_target);
				}
				else
				{
					IMEnv.debugLog("Check and create legacy rules file for device " + m_target + " for " + m_study);
					if (!new File(fwdFile).exists())
					{
						// For an already registered device, the rules file is first created empty
						// (null rules) if missing, so the append below has a file to extend.
						StudyToolbox.addRulesToFile(fwdFile, null);
					}
				}

				// This runs in both branches. m_rules is null when the whole study is forwarded.
				StudyToolbox.addRulesToFile(fwdFile, m_rules);
			}
			catch (IMException ex)
			{
				m_error = "The forward rules could not be stored: " + ex.getMessage();
				return false;
			}
			catch (IOException ex)
			{
				m_error = "The forward rules could not be stored: " + ex.getMessage();
				return false;
			}
		}

		// supplement with blueline report submission if destination device requires it
		DeviceConfig targetConfig = new DeviceConfig(m_target);
		File blSRObjFile = null;
		if (targetConfig.getCDWriterFlag() == DeviceConfig.DcBool.TRUE)
		{
			// Study Open Information SR object needs to be forwarded

			blSRObjFile = new File(
				m_studyDir + "/" + ".info" + "/" + "SRo." + m_target + "." +
				Helper.longToDateTime(System.currentTimeMillis()) + "." +
				Helper.getCounter());

			try
			{
				File pbrFile = m_pbrFile == null ? null : new File(m_studyDir, m_pbrFile);
				StudyToolbox.generateBlueLineSRs(
					m_study, null, blSRObjFile, pbrFile, null);
			}
			catch (Exception ex)
			{
				Helper.ERRORLOG(LOG_IDENT, "Study Open Information SR object could not be created for study " +
							 m_study + ": " + Helper.throwable2String(ex));
				m_error = "The Study Open Information SR object could not be created";
				return false;
			}
		}

		// Values are wrapped in double quotes without escaping, so none of them may contain a
		// quote character.
		String teardownCode = "cases.ObjectForward " +
			"-H \"" + m_target + "\" " +
			"-u \"" + m_user + "\" " +
			"-s \"" + m_study + "\" " +
			"-i \"" + reference + "\" " +
			"-m \"" + message + "\"";

		for (String obj : m_objects)
		{
			StringBuffer tdOneObjCode = new StringBuffer();

			tdOneObjCode.append(teardownCode);
			tdOneObjCode.append(" -o \"").append(obj).append("\"");

			String srcRef = m_study + "/" + obj;

			// increment OBJECTFILE reference counter of current object
			ReferenceCounter.addReference("OBJECTFILE", srcRef, "forward_" + m_target);

			String objObjectClass = objectClass;

			// The PbR itself gets its own task class and no -r. Every other object takes an extra
			// PbR reference whose key includes the object name, so each dependent task's reference
			// is distinct.
			if (obj.equals(m_pbrFile))
			{
				// teardown code PbR object needs to be different than teardown
				// code for others
				objObjectClass = "DELTA_FORWARD_OBJECT_SF_PBR";
			}
			else if (m_pbrFile != null) // PbR object in study whose object was not yet forwarded?
			{
				// increase OBJECTFILE reference counter of PbR object
				ReferenceCounter.addReference("OBJECTFILE", m_study + "/" + m_pbrFile, "fwd_" + obj + "_" + m_target);
				// a reference to PbR object needs to be passed to job (-r parameter)
				tdOneObjCode.append(" -r ").append(m_pbrFile);
			}

			m_taskContext.createChildTask("FORWARD_OBJECT", tdOneObjCode.toString(), "class", objObjectClass);
		}

		// add blueline report if one exists and needs to be forwarded
		if (blSRObjFile != null)
		{
			StringBuffer tdOneObjCode
				= new StringBuffer(Helper.replace(teardownCode, "cases.ObjectForward", "cases.BlueLineForward"));
			// Only the bare file name is passed, not its .info path.
			tdOneObjCode.append(" -o \"").append(blSRObjFile.getName()).append("\"");
			String objObjectClass = objectClass;

			if (m_pbrFile != null) // PbR object in study whose object was not yet forwarded?
			{
				// increase OBJECTFILE reference counter of PbR object
				ReferenceCounter.addReference("OBJECTFILE", m_study + "/" + m_pbrFile, "blueline_" + blSRObjFile.getName());
				// a reference to PbR object needs to be passed to job (-r parameter)
				tdOneObjCode.append(" -r ").append(m_pbrFile);
			}

			m_taskContext.createChildTask("FORWARD_OBJECT", tdOneObjCode.toString(), "class", objObjectClass);
		}

		return true;
	}

	/// log forward operation for study
	void log()
	{
		Helper.DEBUG("StudyForwarder log runs");

		String pname = null;
		String modality = null;

		try (PreparedStatement selectCmd = IMEnv.getDB().prepareStatement(
					"select PNAME, MODALITY from " + IMEnvBase.getEnv("STUDYTBL") +	" where STYIUID=?"))
		{
			selectCmd.setString(1, m_study);
			ResultSet resultSet = selectCmd.executeQuery();

			if (resultSet.next())
			{
				pname = resultSet.getString("PNAME");
				modality = resultSet.getString("MODALITY");
			}

			resultSet.close();
		}
		catch (java.sql.SQLException ex)
		{
		}

		OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "fwd");
		entry.setField(OperLogEntry.FIELD.USER, m_user);
		entry.setField(OperLogEntry.FIELD.STUDY, m_study);
		entry.setField(OperLogEntry.FIELD.PNAME, pname);
		entry.setField(OperLogEntry.FIELD.MODALITY, modality);
		entry.setField(OperLogEntry.FIELD.HOST, m_target);
		entry.setField(OperLogEntry.FIELD.PARTIAL, StudyToolbox.rules2log(m_rules));
		entry.setField(OperLogEntry.FIELD.MESSAGE, m_error);
		// The level is 6 when no error text was recorded and 3 otherwise.
		entry.log("StudyForwarder", 0, m_error == null ? 6 : 3);
	}

	/** Forward a study to an external location.
	*
	* @param context Context where this task is running in
	* @param study The STYIUID of the study to forward
	* @param target The name of the remote destination
	* @param user Name of the user who requests this function
	* @param keepSendingUpdates Boolean indicating whether the "keep sending updates" function shall be enabled for this device
	* @param rules Vector of rules to be used for the study
	*
	* @return True if the forward could be set up successfully, false otherwise
	*/
	public static boolean forwardStudy(IMScriptContext context, String study, String target, String user, boolean keepSendingUpdates, Collection<String> rules)
	{
		if (context == null)
		{
			// A priority is derived only when no context is passed in; a caller's context keeps
			// its own priority.
			context = new IMScriptContext(isHighPriority(study) ? TaskToolbox.getStatStudyRelPriority() : 0);
		}
		StudyForwarder fwd = new StudyForwarder(context, study, target, user, keepSendingUpdates, rules);

		boolean result = fwd.doForward("fwd." + study + "." + target, "Error forwarding study to " + target + " (" + study + ")");
		// Log and cleanup run even when doForward fails. Cleanup drops the study reference only
		// after all child tasks have been queued, each holding its own object references.
		fwd.log();
		fwd.cleanup();

		return result;
	}

	/** Forward studies to an external location. Stops at the first study that fails.
	*
	* @param context Parent context of this task
	* @param studies List of the STYIUIDs of the studies to forward
	* @param target The name of the remote destination
	* @param user Name of the user who requests this function
	* @param keepSendingUpdates Boolean indicating whether the "keep sending updates" function shall be enabled for this device
	* @param needsReport If true, an attachment rule for the report will be added
	*
	* @return True if all studies could be forwarded, false otherwise
	*/
	public static boolean forwardStudies(IMScriptContext context, Collection<String> studies, String target, String user, boolean keepSendingUpdates, boolean needsReport)
	{
		Vector<String> rules = null;

		if (needsReport)
		{
			rules = new Vector<String>();
			rules.add("report");
		}

		for (String study : studies)
		{
			// Studies forwarded before a failing one are not undone.
			if (forwardStudy(context, study, target, user, keepSendingUpdates, rules) == false)
			{
				return false;
			}
		}

		return true;
	}

	/** Create a series of task to forward studies to an external location.
	*
	* @param parentContext IMScriptContext of the parent task
	* @param studies List of the STYIUIDs of the studies to forward
	* @param target The name of the remote destination
	* @param user Name of the user who requests this function
	* @param keepSendingUpdates Boolean indicating whether the "keep sending updates" function shall be enabled for this device
	* @param needsReport If true, an attachment rule for the report will be added
	*
	* @return True if everything went OK, false otherwise
	*/
	public static boolean createForwardTask(IMScriptContext parentContext, Collection<String> studies, String target, String user, boolean keepSendingUpdates, boolean needsReport)
	{
		StringBuilder forward_base = new StringBuilder(256);
		forward_base.append(Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")));
		forward_base.append(".Forward");
		forward_base.append(" -H \"" + target + "\"");
		forward_base.append(" -u \"" + user + "\"");

		if (keepSendingUpdates)
		{
			forward_base.append(" -k");
		}

		if (needsReport)
		{
			forward_base.append(" -r report");
		}

		String forward_taskTeardown = forward_base.toString();

		for (String study : studies)
		{
			IMScriptContext taskContext = parentContext;

			if (parentContext == null)
			{
				// Each study gets its own context here, so a stat study does not raise the
				// priority of the others.
				taskContext = new IMScriptContext(isHighPriority(study) ? TaskToolbox.getStatStudyRelPriority() : 0);
			}

			// increase reference counter before job creation!
			if (!ReferenceCounter.addReference("STUDYDB", study, "forward_" + target))
			{
				// Tasks already created for earlier studies in the collection remain queued.
				return false;	// study does not exist anymore
			}

			// create new task
			if (!taskContext.createChildTask("FORWARD_STUDY", forward_taskTeardown + " -s \"" + study + "\"", "class"))
			{
				// task was not created: drop the reference taken above
				ReferenceCounter.removeReference("STUDYDB", study, "forward_" + target);
				return false;
			}
		}

		return true;
	}
}
