/*
 * Runs as a tree traversal. Each device rewrites StudyTop in the study's store state to the
 * leader, then passes the same study and leader down to the devices its store state lists. A
 * device whose list is empty ends the walk.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.MultipartRequest;
import mellevex.util.StoreState;

import java.io.IOException;
import java.util.Vector;

/**
 * Makes the leader device the owner of the study (StudyTop in its store state) on this device and
 * on every device below it that the study is staged on.
 */
public class SetOwnerTraversal extends DotcomTraversal {
	private String m_study;
	private String m_leader;

	/**
	 * doHere makes the object through this constructor and then fills it with readParams.
	 */
	SetOwnerTraversal() {
	}

	public SetOwnerTraversal(String study, String leader) {
		m_study = study;
		m_leader = leader;
	}

	/**
	 * The store state is loaded again here, and again in getChildren, so a device's list is read
	 * twice on each step.
	 */
	protected boolean amILeaf() throws IMException {
		String[] children = getChildren();
		return children == null || children.length == 0;
	}

	protected String doJob(IMSession imsession, boolean lastHub, boolean errorMsg) throws IMException {
		StoreState state = new StoreState(m_study);
		state.load();
		Vector<String> args = new Vector<String>();
		args.add("--studytop");
		args.add(m_leader);
		state.modify(args);
		// The line ends with the "#RESULT: OK" marker that the traversal's text is built from.
		return "Owner on " + DotcomConfig.selfId() + ": " + m_leader + "#RESULT: OK\n";
	}

	protected String[] getChildren() throws IMException {
		StoreState state = new StoreState(m_study);
		state.load();
		return state.getDotcomDevices(true);
	}

	/**
	 * The parameter names must match those written by addParams, or the next device gets null
	 * study and leader.
	 */
	public void readParams(IMSession imsession) throws IOException {
		MultipartRequest mpRequest = imsession.getMpRequest();
		m_study = mpRequest.getParameter("cStudy");
		m_leader = mpRequest.getParameter("cLeader");
	}

	protected void addParams(IMSession imsession) {
		MultipartRequest mpR = imsession.getMpRequestForIssue();
		mpR.addOrReplaceParam("cStudy", m_study, 0);
		mpR.addOrReplaceParam("cLeader", m_leader, 0);
	}
}
