package mellevex.dcprocessing;

import mellevex.dicom.DicomParser;
import mellevex.imsession.IMEnvBase;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends objects to DICOM peers through dcmtk's storescu. Each worker thread has its own send context
 * (the peer of its batch), created by createProcess and dropped by deleteProcess; storescu opens one
 * association for each object. The output of a thread's last send is kept in the work directory.
 */
public class SendMan {

	public enum ResultCode {
		SEND_OK(0), SEND_OK_APPLY(0), SEND_OK_SOPLIST(0), SEND_NODEVICE(0),
		/** The transfer syntax conversion broke the send: retried without it. */
		SEND_BROKEN(1),
		/** The peer could not be reached or the transfer failed: retried. */
		SEND_FAILED(1),
		/** The object cannot be sent at all. */
		SEND_REJECTED(-1);

		private final int m_exitCode;

		ResultCode(int exitCode) {
			m_exitCode = exitCode;
		}

		/** The task's return code for this result: 0 done, &gt;0 retry, -1 final failure. */
		public int getExitCode() {
			return m_exitCode;
		}
	}

	public static class SendResult {
		private final ResultCode m_code;
		private final String m_message;

		SendResult(ResultCode code, String message) {
			m_code = code;
			m_message = message;
		}

		public boolean isGood() {
			return m_code == ResultCode.SEND_OK || m_code == ResultCode.SEND_OK_APPLY || m_code == ResultCode.SEND_OK_SOPLIST;
		}

		public ResultCode getCode() {
			return m_code;
		}

		public String getMessage() {
			return m_message;
		}
	}

	private final File m_workDir;
	private final Map<String, String> m_peers = new ConcurrentHashMap<String, String>();

	public SendMan(String workDir) {
		m_workDir = new File(workDir);
	}

	/** Opens the thread's send context towards the peer; false when it cannot be set up. */
	public boolean createProcess(String threadId, String peer) {
		if (!m_workDir.isDirectory() && !m_workDir.mkdirs()) {
			return false;
		}
		m_peers.put(threadId, peer);
		return true;
	}

	public boolean deleteProcess(String threadId) {
		return m_peers.remove(threadId) != null;
	}

	/**
	 * Sends the file to the thread's peer. Without skipTsConversion storescu proposes all uncompressed
	 * transfer syntaxes and converts the object to the one the peer takes; with it, the object goes
	 * in its own transfer syntax only. pbrFile and jobId are
	 * carried by the task, not by the DICOM transfer.
	 */
	public SendResult sendObject(String threadId, String file, String pbrFile, String jobId, boolean skipTsConversion) {
		String peer = m_peers.get(threadId);
		DeviceConfig device = new DeviceConfig(peer);
		if (peer == null || !device.exists()) {
			return new SendResult(ResultCode.SEND_NODEVICE, "Device " + peer + " is not in the devices table");
		}
		try {
			String sopClasses = device.getProperty("SOP_CLASSES");
			if (sopClasses != null && !Arrays.asList(sopClasses.trim().split("\\s+")).contains(
					new DicomParser(file).getDataset().getElement(0x0008, 0x0016))) {
				return new SendResult(ResultCode.SEND_OK_SOPLIST, null);
			}
			Helper.CommandResult sent = Helper.runCommandEx(new String[] {
					IMEnvBase.getEnv("DCMTK_HOME") + "/bin/storescu", "-aet", IMEnvBase.getEnv("AE_TITLE"),
					"-aec", device.getProperty("AE_TITLE"), skipTsConversion ? "--required" : "--propose-uncompr",
					"--log-level", "warn", device.getProperty("HOST"), device.getProperty("PORT"), file }, null);
			Helper.writeTextFile(m_workDir + "/" + threadId + ".log", sent.getOutput());
			if (sent.getExitCode() == 0) {
				return new SendResult("true".equals(device.getProperty("APPLY_EDITS")) ? ResultCode.SEND_OK_APPLY : ResultCode.SEND_OK, null);
			}
			String output = sent.getOutput().trim().replace("\n", " ");
			String lower = output.toLowerCase();
			if (!skipTsConversion && (lower.contains("presentation context") || lower.contains("transfer syntax"))) {
				return new SendResult(ResultCode.SEND_BROKEN, output);
			}
			return new SendResult(lower.contains("bad dicom file") || lower.contains("rejected permanent")
					? ResultCode.SEND_REJECTED : ResultCode.SEND_FAILED, output.length() > 0 ? output : "storescu failed with " + sent.getExitCode());
		} catch (Exception e) {
			return new SendResult(ResultCode.SEND_REJECTED, e.toString());
		}
	}
}
