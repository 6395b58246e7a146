/*
 * Holds one licence's values in final fields that the constructor sets once; the getters only
 * return them, so an instance never changes after it is built.
 */
package mellevex.http.tabs;

/** What the licence allows: its status (ct), counts and feature flags. */
public class LicenseInfo {

	private final String m_ct;
	private final int m_userCount;
	private final int m_deviceCount;
	private final int m_flags;
	private final int m_studyCount;
	private final int m_orderCount;

	/**
	 * Stores each argument as given, without checks: a null ct or a negative or zero count is kept
	 * and returned unchanged by its getter.
	 */
	public LicenseInfo(String ct, int userCount, int deviceCount, int flags, int studyCount, int orderCount) {
		m_ct = ct;
		m_userCount = userCount;
		m_deviceCount = deviceCount;
		m_flags = flags;
		m_studyCount = studyCount;
		m_orderCount = orderCount;
	}

	public String getCt() {
		return m_ct;
	}

	public int getUserCount() {
		return m_userCount;
	}

	public int getDeviceCount() {
		return m_deviceCount;
	}

	public int getFlags() {
		return m_flags;
	}

	public int getStudyCount() {
		return m_studyCount;
	}

	public int getOrderCount() {
		return m_orderCount;
	}
}
