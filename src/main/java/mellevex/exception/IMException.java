package mellevex.exception;

/** The base of the product's checked exceptions. */
public class IMException extends Exception {

	private static final long serialVersionUID = 1L;

	public IMException(String message) {
		super(message);
	}
}
