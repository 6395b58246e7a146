package mellevex.util;

/**
 * A getopt(3)-style parser. In optstring a letter followed by ':' takes an argument, either the
 * rest of its token or the next token. Options end at the first non-option token or at "--".
 */
public class GetOpt {

	private final String[] m_args;
	private final String m_optstring;
	private int m_index = 0;
	private int m_pos = 0;
	private String m_argument = null;
	private int m_error = 0;

	public GetOpt(String[] args, String optstring) {
		m_args = args;
		m_optstring = optstring;
	}

	/** The next option letter, "?" for an unknown option or a missing argument, or null at the end. */
	public String getNextOption() {
		m_argument = null;
		if (m_pos == 0) {
			if (m_index >= m_args.length || !m_args[m_index].startsWith("-") || m_args[m_index].length() < 2) {
				return null;
			}
			if ("--".equals(m_args[m_index])) {
				m_index++;
				return null;
			}
			m_pos = 1;
		}
		String token = m_args[m_index];
		char c = token.charAt(m_pos++);
		int k = m_optstring.indexOf(c);
		if (c == ':' || k < 0) {
			m_error++;
			c = '?';
		} else if (k + 1 < m_optstring.length() && m_optstring.charAt(k + 1) == ':') {
			if (m_pos < token.length()) {
				m_argument = token.substring(m_pos);
			} else if (m_index + 1 < m_args.length) {
				m_argument = m_args[++m_index];
			} else {
				m_error++;
				c = '?';
			}
			m_pos = token.length();
		}
		if (m_pos >= token.length()) {
			m_index++;
			m_pos = 0;
		}
		return String.valueOf(c);
	}

	/** The argument of the option just returned. */
	public String getArgument() {
		return m_argument;
	}

	/** 0 when no unknown option or missing argument was met. */
	public int getError() {
		return m_error;
	}
}
