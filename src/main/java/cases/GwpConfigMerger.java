/*
 * Converts gnomeWebPrint.cfg in the CONF directory into wkhtmltopdf.cfg once, as a single line of
 * command-line option text. An existing target is left alone, and a missing source yields only "
 * -s Letter". Otherwise each known property becomes an option fragment: paper size, margins,
 * landscape orientation, and quoted header and footer strings with their page variables rewritten.
 */
package cases;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.Properties;

public class GwpConfigMerger {
	/**
	 * Maps a property key to its option flag; the surrounding spaces keep the appended fragments
	 * separated in the output.
	 */
	private static Properties MARGIN_MAP = new Properties();
	private static Properties HF_MAP = new Properties();
	static {
		MARGIN_MAP.setProperty("marginLeft", " -L ");
		MARGIN_MAP.setProperty("marginRight", " -R ");
		MARGIN_MAP.setProperty("marginTop", " -T ");
		MARGIN_MAP.setProperty("marginBottom", " -B ");

		HF_MAP.setProperty("headerStrLeft", " --header-left ");
		HF_MAP.setProperty("headerStrCenter", " --header-center ");
		HF_MAP.setProperty("headerStrRight", " --header-right ");
		HF_MAP.setProperty("footerStrLeft", " --footer-left ");
		HF_MAP.setProperty("footerStrCenter", " --footer-center ");
		HF_MAP.setProperty("footerStrRight", " --footer-right ");
	}

	public static void main(String[] args) {
		// An existing target file is never overwritten, so a second run changes nothing.
		File wkhtmltopdfConfig = new File(IMEnvBase.getEnv("CONF") + "/wkhtmltopdf.cfg");
		if(wkhtmltopdfConfig.exists()) {
			System.out.println(wkhtmltopdfConfig.getAbsolutePath() + " already exists.");
			return;
		}
		File gnomeWebPrintConfig = new File(IMEnvBase.getEnv("CONF") + "/gnomeWebPrint.cfg");
		if(!gnomeWebPrintConfig.exists()) {
			System.out.println(gnomeWebPrintConfig.getAbsolutePath() + " does not exist, no merging, just setting default page size to Letter.");
			Helper.writeTextFile(wkhtmltopdfConfig.getAbsolutePath(), " -s Letter");
			return;
		}
		StringBuilder sb = new StringBuilder();
		IMProperties config = new IMProperties();
		config.recRead(gnomeWebPrintConfig.getAbsolutePath());
		// The default ensures a " -s" paper size option is always written.
		if(!config.containsKey("paperType")) {
			config.setProperty("paperType", "Letter");
		}
		// stringPropertyNames returns a set, so the order of options in the output is not fixed.
		for(String key: config.stringPropertyNames()) {
			String value = config.getProperty(key);
			if("paperType".equals(key)) {
				sb.append(" -s " + value);
			} else if(MARGIN_MAP.containsKey(key)) {
				// Empty margins are skipped, while header and footer keys below are always
				// written, even as an empty "".
				if(value.length()>0) {
					sb.append(MARGIN_MAP.getProperty(key) + value);
				}
			} else if("landscapeOrientation".equals(key)) {
				if("true".equals(value)) {
					sb.append(" -O Landscape");
				}
			} else if(HF_MAP.containsKey(key)) {
				sb.append(HF_MAP.getProperty(key) + "\"" + convertVariables(value) + "\"");
			}
		}
		Helper.writeTextFile(wkhtmltopdfConfig.getAbsolutePath(), sb.toString());
	}

	private static String convertVariables(String html) {
		String result = html;
		// "&PT" must be replaced before "&P"; otherwise "Page &PT" would become "Page [page]T"
		// instead of "Page [page] of [topage]".
		result = Helper.replace(result, "&PT", "[page] of [topage]");
		result = Helper.replace(result, "&P", "[page]");
		result = Helper.replace(result, "&D", "[date] [time]");
		result = Helper.replace(result, "&U", "[webpage]");
		result = Helper.replace(result, "&T", "[title]");
		return result;
	}
}
