package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * The store state of a study, kept in .info/storestate.rec of its directory: the hubs it is staged
 * on (StagedDevices, one line each), the devices it is forwarded to with keep-sending-updates
 * (ForwardDevices, whitespace-separated), the device at the top of its store (StudyTop) and whether
 * it is obsolete (Obsolete=true).
 */
public class StoreState {

	private final String m_study;
	private final IMMultiValProperties m_state = new IMMultiValProperties();

	public StoreState(String studyUID) {
		m_study = studyUID;
	}

	private String getFile() throws IMException {
		String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
		if (dir == null) {
			throw new IMException("The study " + m_study + " has no directory");
		}
		return dir + "/.info/storestate.rec";
	}

	/** Reads the latest state; a study without one has an empty state. */
	public void load() throws IMException {
		m_state.clear();
		m_state.recRead(getFile());
	}

	/**
	 * The neighbour of this device towards the top of the study's store (StudyTop, else the root of
	 * the hub tree), or null when this device is the top.
	 */
	public String getNextToStudyTop(DotcomDevice self) throws IMException {
		DotcomConfig config = DotcomConfig.getConfig();
		String top = m_state.getProperty("StudyTop");
		if (top == null) {
			for (top = self.getId(); config.parentOf(top) != null; top = config.parentOf(top)) {
			}
		}
		return config.getServerNameTowards(top);
	}

	/** The hubs the study is staged on, or null. */
	public String[] getDotcomDevices() {
		return m_state.getPropertyArray("StagedDevices");
	}

	/** The hubs the study is staged on; with childrenOnly, only the children of this device. */
	public String[] getDotcomDevices(boolean childrenOnly) {
		String[] staged = getDotcomDevices();
		if (!childrenOnly || staged == null) {
			return staged;
		}
		List<String> children = new ArrayList<String>();
		try {
			DotcomDevice self = DotcomConfig.selfDevice();
			for (String id : staged) {
				if (self.isChild(id)) {
					children.add(id);
				}
			}
		} catch (IMException e) {
			Helper.ERRORLOG("StoreState", e.toString());
		}
		return children.toArray(new String[0]);
	}

	/** The state is always written through; the mode changes nothing here. */
	public void setMode(int mode) {
	}

	/**
	 * Applies "--setstaged &lt;hub&gt;", "--fwddevice &lt;device&gt;", "--studytop &lt;hub&gt;" (the owner) and
	 * "--obsolete true" options and writes the state.
	 */
	public void modify(Vector args) throws IMException {
		for (int i = 0; i + 1 < args.size(); i += 2) {
			String value = (String) args.get(i + 1);
			if ("--setstaged".equals(args.get(i))) {
				String[] staged = getDotcomDevices();
				if (staged == null) {
					m_state.setProperty("StagedDevices", value);
				} else if (!Arrays.asList(staged).contains(value)) {
					m_state.setProperty("StagedDevices", m_state.getProperty("StagedDevices") + "\n" + value);
				}
			} else if ("--fwddevice".equals(args.get(i))) {
				String devices = getAttribute("ForwardDevices");
				m_state.setProperty("ForwardDevices", devices == null ? value : devices + " " + value);
			} else if ("--studytop".equals(args.get(i))) {
				m_state.setProperty("StudyTop", value);
			} else if ("--obsolete".equals(args.get(i))) {
				m_state.setProperty("Obsolete", value);
			} else {
				throw new IMException("Unknown store state option " + args.get(i));
			}
		}
		if (args.size() % 2 != 0) {
			throw new IMException("Missing value after " + args.lastElement());
		}
		new File(getFile()).getParentFile().mkdirs();
		m_state.recWrite(getFile());
	}

	public String getAttribute(String name) {
		return m_state.getProperty(name);
	}
}
