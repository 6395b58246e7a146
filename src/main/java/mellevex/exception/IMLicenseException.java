/*
 * A subtype of IMException that holds only its message.
 */
package mellevex.exception;

/** The licence check failed. */
public class IMLicenseException extends IMException {

	private static final long serialVersionUID = 1L;

	public IMLicenseException(String message) {
		super(message);
	}
}
