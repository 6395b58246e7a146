package cases;

import mellevex.taskd.IMScriptContext;
import mellevex.util.ReferenceCounter;

/** Queues forwards of single objects of a study. */
public class DcAutoForward {

	/**
	 * Queues a cases.ObjectForward task that sends one object file of the study to hostid, in the
	 * given job, holding the object's "forward_&lt;hostid&gt;" reference that the task's cleanup drops.
	 * editedObject is the object whose edit caused the resend; commitHost, when given, is passed as -C;
	 * hasEditChanges passes -E.
	 */
	public static boolean startForwardToDev(IMScriptContext context, String study, String fileName, String editedObject,
			String objectClass, String hostid, String commitHost, boolean hasEditChanges) {
		if (!ReferenceCounter.addReference("OBJECTFILE", study + "/" + fileName, "forward_" + hostid)) {
			return false;
		}
		String command = "cases.ObjectForward -H \"" + hostid + "\" -s \"" + study + "\" -o \"" + fileName
				+ "\" -m \"Resending " + study + "/" + fileName + " to " + hostid + " after editing " + editedObject + "\""
				+ (commitHost == null ? "" : " -C \"" + commitHost + "\"") + (hasEditChanges ? " -E" : "");
		if (context.createChildTask("FORWARD_OBJECT", command, "class", objectClass)) {
			return true;
		}
		ReferenceCounter.removeReference("OBJECTFILE", study + "/" + fileName, "forward_" + hostid);
		return false;
	}
}
