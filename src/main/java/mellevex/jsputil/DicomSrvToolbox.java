package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** Facts about this DICOM server for the pages. */
public class DicomSrvToolbox {

	/** The product types and the suffixes of their file names (plugins); the full product has none. */
	public static final Map<String, String> PRODUCT_TYPE_PREFIXES = new LinkedHashMap<String, String>();

	static {
		PRODUCT_TYPE_PREFIXES.put("full", "");
		PRODUCT_TYPE_PREFIXES.put("lite", "_lite");
		PRODUCT_TYPE_PREFIXES.put("ref", "_ref");
	}

	private static String getSelfProperty(String key, String def) {
		return IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", key, def);
	}

	/** This server's product type: ProductType in $CONF/self.rec, "full" by default. */
	public static String getShortProductType() {
		return getSelfProperty("ProductType", "full");
	}

	public static String getProductTypePrefix() {
		return PRODUCT_TYPE_PREFIXES.getOrDefault(getShortProductType(), "");
	}

	/** Whether this server is registered: Registered=true in $CONF/self.rec. */
	public static boolean isServerRegistered() {
		return "true".equals(getSelfProperty("Registered", "false"));
	}

	/** The current date and time as text, for headers of files. */
	public static String getCurrentDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
