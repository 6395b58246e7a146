package mellevex.types.enumeration;

import mellevex.util.LocalizedMessage;

import java.util.MissingResourceException;

/**
 * The study status (MAINST). The negative statuses are those of orders; 0 to 101 follow a study
 * from its arrival to its final report, 101 being a final report amended.
 */
public class IMTypest extends IMTypeEnum {

	/** The statuses in ascending order. */
	private static final String[] STATUSES = { "-5", "-4", "-3", "-2", "-1", "0", "10", "20", "30", "50", "100", "101" };

	public String[] enumValues() {
		return STATUSES.clone();
	}

	/** The text of the status (message IMTYPEST_&lt;status&gt;), or the status itself when it has none. */
	public String displayText(String value) {
		try {
			return LocalizedMessage.getSimpleMessage("IMTYPEST_" + value);
		} catch (MissingResourceException e) {
			return value;
		}
	}

	public String display(String value) {
		return displayText(value);
	}
}
