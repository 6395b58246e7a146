package mellevex.actions;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMMultiValProperties;

/**
 * The actions of the system, from $CASES_HOME/cfg/actions.rec: the multi-valued key actions names
 * them, &lt;name&gt;.fid and &lt;name&gt;.rights give each one's function id and required rights.
 */
public class DcActionManager {

	/** New instances on every call. */
	public static DcAction[] getActions() {
		IMMultiValProperties config = new IMMultiValProperties();
		config.recRead(IMEnvBase.getEnv("CASES_HOME") + "/cfg/actions.rec");
		String[] names = config.getPropertyArray("actions");
		DcAction[] actions = new DcAction[names == null ? 0 : names.length];
		for (int i = 0; i < actions.length; i++) {
			actions[i] = new DcAction(names[i], config.getProperty(names[i] + ".fid"), config.getProperty(names[i] + ".rights", ""));
		}
		return actions;
	}
}
