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

	public static String repeat(RMISubstitute.RMIContext context, String text, int times) {
		return text.repeat(times);
	}

	/** Sent to a child, where it fails. */
	public static class Failing implements RmiExecutable {
		private static final long serialVersionUID = 1L;

		public String getDevTypesToCall() {
			return "C";
		}

		public Serializable run(RMISubstitute.RMIContext context) throws Exception {
			throw new IMException("no such session");
		}
	}

	/** Passes the call on to another device in the same chain. */
	public static Serializable callOn(RMISubstitute.RMIContext context, String device) throws Exception {
		return RMISubstitute.invokeThere(context, device, RmiTarget.class, "whoAmI", new Object[] { "hop" });
	}
}
