/*
 * Checks whether a DICOM peer holds one forwarded object and, once it does, releases that object's
 * commit reference. parseArguments stores study, file and host in the properties, and runCommand
 * reads them back. runCommand looks up the device and the study's data directory, then reads the
 * series and SOP instance UIDs from the local file. It runs a C-FIND with those UIDs into a
 * temporary directory and counts the answer files. It returns 0 when done, 1 to try again, and -1
 * when the device or study is unknown.
 */
package cases;

import mellevex.dicom.DicomParser;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DeviceConfig;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Waits until the commit host holds a forwarded object: "-f -s study -o file -H host". It asks the
 * host through dcmtk's findscu (study root, IMAGE level) for the object; once the host has it, the
 * "commit_&lt;host&gt;" reference ObjectForward took on the object is released. Not there yet: retry.
 */
public class CommitmentSender extends IMNetScript {

	@Override
	protected boolean parseArguments(String[] args, Properties props) {
		// -f is a plain flag that sets no property; -s, -o and -H each take an argument.
		GetOpt getopt = new GetOpt(args, "fs:o:H:");
		String option;
		while (null != (option = getopt.getNextOption())) {
			if ("s".equals(option)) {
				props.setProperty("study", getopt.getArgument());
			} else if ("o".equals(option)) {
				props.setProperty("file", getopt.getArgument());
			} else if ("H".equals(option)) {
				props.setProperty("hostid", getopt.getArgument());
			}
		}
		// Fails on any GetOpt error or when study, file or host is missing; -f is never required.
		return getopt.getError() == 0 && props.containsKey("study") && props.containsKey("file") && props.containsKey("hostid");
	}

	@Override
	protected int runCommand(Properties props, int retriesSoFar, IMScriptContext context) {
		String study = props.getProperty("study");
		String file = props.getProperty("file");
		String host = props.getProperty("hostid");
		DeviceConfig device = new DeviceConfig(host);
		String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
		// Returns -1 here, not the 1 used below for a later retry.
		if (!device.exists() || dir == null) {
			Helper.ERRORLOG("CommitmentSender", "No device " + host + " or no study " + study);
			return -1;
		}
		// The name includes the thread id, so runs on other threads use their own directory; it is
		// emptied before the query and removed in finally.
		File answers = new File(IMEnvBase.getEnv("TMP"), "commit-" + Thread.currentThread().getId());
		try {
			DicomParser.Dataset object = new DicomParser(dir + "/" + file).getDataset();
			Helper.removeDirectoryRecursively(answers.getPath());
			answers.mkdirs();
			// With -X and -od, findscu writes each matching answer as a file into the answers
			// directory. The keys ask for one IMAGE-level match on the study, series and SOP
			// instance UIDs.
			Helper.runCommandEx(new String[] { IMEnvBase.getEnv("DCMTK_HOME") + "/bin/findscu", "-aet", IMEnvBase.getEnv("AE_TITLE"),
					"-aec", device.getProperty("AE_TITLE"), "-S", "-X", "-od", answers.getPath(), "--log-level", "error",
					"-k", "0008,0052=IMAGE", "-k", "0020,000d=" + study, "-k", "0020,000e=" + object.getElement(0x0020, 0x000e),
					"-k", "0008,0018=" + object.getElement(0x0008, 0x0018), device.getProperty("HOST"), device.getProperty("PORT") }, null);
			// No answer file means the peer does not hold the object yet.
			if (answers.list().length == 0) {
				return 1;
			}
			// The reference is dropped only after a match, so the object file stays referenced
			// until the peer has it.
			ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file, "commit_" + host);
			return 0;
		} catch (Exception e) {
			Helper.ERRORLOG("CommitmentSender", study + "/" + file + ": " + e);
			return 1;
		} finally {
			Helper.removeDirectoryRecursively(answers.getPath());
		}
	}

	@Override
	protected List<String> getResources(Properties props) {
		return new ArrayList<String>();
	}

	@Override
	protected String getDisplayName(Properties props) {
		return "Confirms that the peer holds a forwarded DICOM object";
	}
}
