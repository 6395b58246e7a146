package mellevex.layout;

/**
 * The mode a study page is rendered in. A mode may be a variant of another (batch approving is a
 * way of editing): equals also matches the mode it is a variant of, equalsStrict only itself.
 */
public class OperatingMode {

	private final String m_name;
	private final OperatingMode m_variantOf;

	public OperatingMode(String name, OperatingMode variantOf) {
		m_name = name;
		m_variantOf = variantOf;
	}

	private OperatingMode base() {
		return m_variantOf == null ? this : m_variantOf;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof OperatingMode && base() == ((OperatingMode) o).base();
	}

	@Override
	public int hashCode() {
		return base().m_name.hashCode();
	}

	public boolean equalsStrict(OperatingMode mode) {
		return this == mode;
	}
}
