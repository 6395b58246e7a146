/*
 * Forwards one study by passing the parsed target, user, -k flag, optional rule and study to
 * StudyForwarder.forwardStudy. A true result returns 0 and a false one returns -1. cleanup
 * releases the study's "forward_<target>" reference in STUDYDB.
 */
package cases;

import mellevex.dcprocessing.StudyForwarder;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.ReferenceCounter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Forwards a whole study: "-H target -u user [-k] [-r rule] -s study", as
 * StudyForwarder.createForwardTask queues it. The task queues one object forward for each object of
 * the study; its cleanup drops the study reference "forward_&lt;target&gt;" taken at queueing.
 */
public class Forward extends IMScript {

	@Override
	protected boolean parseArguments(String[] args, Properties props) {
		GetOpt getopt = new GetOpt(args, "H:u:kr:s:");
		String option;
		while (null != (option = getopt.getNextOption())) {
			if ("H".equals(option)) {
				props.setProperty("hostid", getopt.getArgument());
			} else if ("u".equals(option)) {
				props.setProperty("user", getopt.getArgument());
			} else if ("k".equals(option)) {
				props.setProperty("keepSendingUpdates", "true");
			} else if ("r".equals(option)) {
				props.setProperty("rule", getopt.getArgument());
			} else if ("s".equals(option)) {
				props.setProperty("study", getopt.getArgument());
			}
		}
		// Only the target and study are required, so user and rule may be null in runCommand.
		return getopt.getError() == 0 && props.containsKey("hostid") && props.containsKey("study");
	}

	@Override
	protected int runCommand(Properties props, int retriesSoFar, IMScriptContext context) {
		// Without -r, rules stays null rather than becoming an empty Vector. If -r is repeated,
		// only the last value is kept, because each one overwrites the property.
		Vector<String> rules = null;
		if (props.containsKey("rule")) {
			rules = new Vector<String>();
			rules.add(props.getProperty("rule"));
		}
		return StudyForwarder.forwardStudy(context, props.getProperty("study"), props.getProperty("hostid"),
				props.getProperty("user"), props.containsKey("keepSendingUpdates"), rules) ? 0 : -1;
	}

	@Override
	protected List<String> getResources(Properties props) {
		return new ArrayList<String>();
	}

	@Override
	protected void cleanup(Properties props) {
		// The owner name is built from the -H value, so it must match the target the reference was
		// taken under.
		ReferenceCounter.removeReference("STUDYDB", props.getProperty("study"), "forward_" + props.getProperty("hostid"));
	}

	@Override
	protected String getDisplayName(Properties props) {
		return "Forwards study to peer";
	}
}
