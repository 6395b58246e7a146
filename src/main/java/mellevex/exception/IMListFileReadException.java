package mellevex.exception;

/** A list file could not be read. */
public class IMListFileReadException extends IMException {

	private static final long serialVersionUID = 1L;

	public IMListFileReadException(String message) {
		super(message);
	}
}
