package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.HttpSettings;
import mellevex.jsputil.DicomToolbox.DeviceType;

import java.net.InetAddress;

/** Helpers of the pages of the dotcom network. */
public class DotcomToolbox {

	/**
	 * The id of the device at the address whose relation to this device is one of the DeviceType
	 * codes given (C: it is a child, P: it is the parent), or null.
	 */
	public static String checkIPAddress(String remoteAddr, String typeCodes) throws Exception {
		DotcomDevice self = DotcomConfig.selfDevice();
		for (String id : DotcomConfig.getConfig().getDevices()) {
			boolean related = (typeCodes.contains(DeviceType.CHILD.getCode()) && self.isChild(id))
					|| (typeCodes.contains(DeviceType.PARENT.getCode()) && self.isParent(id));
			if (related && InetAddress.getByName(new HttpSettings(id).getHost()).getHostAddress().equals(remoteAddr)) {
				return id;
			}
		}
		return null;
	}
}
