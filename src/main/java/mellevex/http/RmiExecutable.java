package mellevex.http;

import java.io.Serializable;

/** A call that travels to another device as an object and runs there. */
public interface RmiExecutable extends Serializable {

	/** The DeviceType codes ("C", "P", ...) of the devices, seen from the caller, it is sent to. */
	String getDevTypesToCall();

	Serializable run(RMISubstitute.RMIContext context) throws Exception;
}
