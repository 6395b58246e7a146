package mellevex.util;

/** ".rec" properties whose multi-valued keys are read and written as arrays. */
public class IMMultiValProperties extends IMProperties {

	private static final long serialVersionUID = 1L;

	/** Returns all values of the key in file order, or null when it is absent. */
	public String[] getPropertyArray(String key) {
		String value = getProperty(key);
		return value == null ? null : value.split("\n", -1);
	}

	/** Replaces all values of the key. */
	public void setPropertyArray(String key, String[] values) {
		setProperty(key, String.join("\n", values));
	}
}
