package mellevex.http;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.io.Serializable;

/** Methods the RMI tests call on other hubs. */
public class RmiTarget {

	public static String whoAmI(RMISubstitute.RMIContext context, String greeting) throws IMException {
		return greeting + " from " + DotcomConfig.selfId() + " as " + IMSession.getSession().regID;
	}

	public static String fail(RMISubstitute.RMIContext context, String message) throws IMException {
		throw new IMException(message);
	}

	/** Passes the call on to another device in the same chain. */
	public static Serializable callOn(RMISubstitute.RMIContext context, String device) throws Exception {
		return RMISubstitute.invokeThere(context, device, RmiTarget.class, "whoAmI", new Object[] { "hop" });
	}
}
