/*
 * Reads forwarding options into a Properties object, then sends a study's Open Information file,
 * and an optional PbR object file, to a peer host and logs the outcome. parseArguments writes the
 * keys study, file, hostid, pbrFile and user, and runCommand, cleanup and toPrintString read those
 * same keys back. runCommand resolves both files under the study's data location and hands them to
 * the send manager. cleanup deletes the same info file and releases the PbR reference counter
 * entry.
 */
package cases;

import mellevex.dcprocessing.SendMan;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.util.Properties;

public class BlueLineForward extends ObjectForward {
    @Override
    protected boolean parseArguments(String[] args, Properties properties) {
        // Starts true and only turns false for an unknown option, a GetOpt error or any Throwable;
        // a repeated option simply overwrites the earlier value.
        boolean validFile = true;

        // A null array is rejected before GetOpt is built, so no property is set.
        if (args == null) {
            return false;
        }

        try {
            // Each of the seven option letters carries a trailing colon, so each one takes an
            // argument.
            GetOpt g = new GetOpt(args, "s:o:H:u:i:m:r:");
            String optstr = null;

            while (null != (optstr = g.getNextOption())) {
                if ("s".equals(optstr)) {
                    properties.setProperty("study", g.getArgument());
                } else if ("o".equals(optstr)) {
                    properties.setProperty("file", g.getArgument());
                } else if ("H".equals(optstr)) {
                    properties.setProperty("hostid", g.getArgument());
                } else if ("r".equals(optstr)) { // PbR Object File
                    properties.setProperty("pbrFile", g.getArgument());
                } else if ("u".equals(optstr)) {
                    properties.setProperty("user", g.getArgument());
                } else if ("i".equals(optstr)) {
                    properties.setProperty("drWatsonId", g.getArgument());
                } else if ("m".equals(optstr)) {
                    properties.setProperty("drWatsonMessage", g.getArgument());
                } else {
                    validFile = false;
                }
            }

            // A nonzero GetOpt error makes the result false even if every option seen was
            // recognised.
            if (0 != g.getError()) {
                validFile = false;
            }
        } catch (Throwable t) {
            validFile = false;
        }

        return validFile;
    }

    @Override
    protected int runCommand(Properties traceInfo, int timeout, IMScriptContext context) {
        genLogger.syslog(6, "BlueLineForward RUNS");

        String study = traceInfo.getProperty("study");
        String file = traceInfo.getProperty("file");
        String hostid = traceInfo.getProperty("hostid");
        String pbrFile = traceInfo.getProperty("pbrFile");
        String user = traceInfo.getProperty("user");

        // validate the arguments from command line
        if (study == null || file == null || hostid == null) {
            genLogger.syslog(3, "Missing arguments: [" + study + "/" + file + "/" + hostid + "]");
            // Returns -3 for missing required keys and -1 for a missing info file, so callers can
            // tell them apart; user and pbrFile may be null.
            return -3;
        }

        // get the path to OPEN information file
        String pathstudy = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
        // For example, study "S1" and file "f.open" give the data location of S1 followed by
        // "/.info/f.open"; cleanup rebuilds this same path to delete it.
        String sucOpenFilePath = pathstudy + "/.info/" + file;
        File openfile = new File(sucOpenFilePath);
        if (!openfile.exists()) {
            createLogEntry(study, file, hostid, user, false, "Study Open Information file does not exist");
            return -1;
        }

        String sucPbrFilePath = null;
        // The PbR path sits directly under the study directory, not under ".info".
        if (pbrFile != null) {
            sucPbrFilePath = pathstudy + "/" + pbrFile;
        }

        // send DICOM objects
        String sendOwner = Long.toString(Thread.currentThread().getId());
        SendMan.SendResult sendResult = this.s_sendManager.sendObject(sendOwner, sucOpenFilePath, sucPbrFilePath, null, false);
        if (!sendResult.isGood()) {
            // A missing device is logged as a failure but returns 0; every other failure returns
            // the exit code that the result code maps to.
            if (sendResult.getCode() == SendMan.ResultCode.SEND_NODEVICE) {
                createLogEntry(study, file, hostid, user, false, "Device was not found in the devices table");
                return 0;
            } else {
                createLogEntry(study, file, hostid, user, false, sendResult.getMessage());
                return sendResult.getCode().getExitCode();
            }
        } else {
            String msg = null;

            // SEND_OK_SOPLIST still counts as good, so the entry is logged as success with an
            // explanatory message instead of null.
            if (sendResult.getCode() == SendMan.ResultCode.SEND_OK_SOPLIST) {
                // the object is not in the SOP class list, so it was not sent
                msg = "Not sent due to object is not in the SOP class list";
            }
            createLogEntry(study, file, hostid, user, true, msg);
        }
        return 0;
    }

    @Override
    protected void cleanup(Properties properties) {
        String study = properties.getProperty("study");
        String file = properties.getProperty("file");
        String hostid = properties.getProperty("hostid");
        String pbrFile = properties.getProperty("pbrFile");

        // validate the arguments from command line
        if (null == study || hostid == null) {
            // Nothing is deleted or released unless both study and hostid are present.
            return;
        }

        // delete session files
        String pathstudy = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
        // A null data location skips only the file deletion; the reference release below still
        // runs.
        if (pathstudy != null) {
            String sucOpenFilePath = pathstudy + "/.info/" + file;
            File openfile = new File(sucOpenFilePath);
            if (openfile.exists()) {
                openfile.delete();
            }
        }

        if (pbrFile != null) {
            // remove PbR object count from the reference counter
            ReferenceCounter.removeReference("OBJECTFILE", study + "/" + pbrFile, "blueline_" + file);
        }
    }

    @Override
    protected String toPrintString(Properties traceInfo) {
        String study = traceInfo.getProperty("study");
        String file = traceInfo.getProperty("file");
        String hostid = traceInfo.getProperty("hostid");
        String pbrFile = traceInfo.getProperty("pbrFile");
        String user = traceInfo.getProperty("user");

        StringBuffer sb = new StringBuffer("Forward Study Open Information object ");
        // Missing values are appended as the text "null" rather than being skipped.
        sb.append(study).append("/").append(file).append(" to ").append(hostid).append(" [user: ").append(user).append("]");

        if (pbrFile != null) {
            sb.append(" [PbR: ").append(pbrFile).append("]");
        }

        return (sb.toString());
    }

    @Override
    protected String getDisplayName(Properties traceInfo) {
        StringBuffer sb = new StringBuffer();

        // The text is fixed and does not depend on traceInfo.
        sb.append("Forwards Study Open Information object to peer");

        return sb.toString();

    }
}
