package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.HttpSettings;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomToolbox.DeviceType;
import mellevex.util.Helper;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Properties;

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

	/** The configuration entry of the hub the session's request comes from (key ID: its id; none: empty). */
	public static Properties checkClient(IMSession s, Object device, boolean throwIfUnknown) throws Exception {
		Properties client = new Properties();
		String id = checkIPAddress(s.request.getRemoteAddr(), "CP");
		if (id != null) {
			client.setProperty("ID", id);
		}
		return client;
	}

	/**
	 * Copies the file, which lies below IM_VAR, to the same place below IM_VAR on the other hubs: it
	 * goes to this hub's parent and children, and each passes it on to its own.
	 */
	public static void proliferateFile(String absolutePath) {
		String var = new File(IMEnvBase.getEnv("IM_VAR")).getAbsolutePath() + "/";
		String path = new File(absolutePath).getAbsolutePath();
		try {
			if (!path.startsWith(var)) {
				throw new IllegalArgumentException("not below " + var);
			}
			passOn(new RMISubstitute.RMIContext(), path.substring(var.length()), Files.readAllBytes(new File(path).toPath()));
		} catch (Exception e) {
			Helper.ERRORLOG("DotcomToolbox.proliferateFile", absolutePath + ": " + e);
		}
	}

	/** On a hub: writes the file proliferated to it and passes it on. */
	public static Boolean rmiProliferateFile(RMISubstitute.RMIContext context, String relativePath, byte[] content) throws Exception {
		File file = new File(IMEnvBase.getEnv("IM_VAR"), relativePath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		passOn(context, relativePath, content);
		return Boolean.TRUE;
	}

	private static void passOn(RMISubstitute.RMIContext context, String relativePath, byte[] content) throws Exception {
		DotcomDevice self = DotcomConfig.selfDevice();
		for (String id : DotcomConfig.getConfig().getDevices()) {
			if ((self.isChild(id) || self.isParent(id)) && !context.m_lDevices.contains(id)) {
				try {
					RMISubstitute.invokeThere(context, id, DotcomToolbox.class, "rmiProliferateFile", new Object[] { relativePath, content });
				} catch (Exception e) {
					Helper.ERRORLOG("DotcomToolbox.proliferateFile", relativePath + " to " + id + ": " + e);
				}
			}
		}
	}
}
