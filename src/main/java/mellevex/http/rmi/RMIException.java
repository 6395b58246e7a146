package mellevex.http.rmi;

import mellevex.exception.IMException;

/** A failure of a method called on another device, carried back to the caller. */
public class RMIException extends IMException {

	private static final long serialVersionUID = 1L;

	public RMIException(Exception cause) {
		super(cause.toString());
		initCause(cause);
	}
}
