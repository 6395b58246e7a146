package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts file names that start with (mode 1) or end with (mode 2) a pattern. */
public class FilterNames implements FilenameFilter {

	private final String m_pattern;
	private final int m_mode;

	public FilterNames(String pattern, int mode) {
		m_pattern = pattern;
		m_mode = mode;
	}

	public boolean accept(File dir, String name) {
		return m_mode == 1 ? name.startsWith(m_pattern) : name.endsWith(m_pattern);
	}
}
