package mellevex.util;

import java.text.Format;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Texts shown to the user, by key, from the bundle mellevex/messages*.properties. */
public class LocalizedMessage {

	private static final Pattern LOCALE_POSTFIX = Pattern.compile("_[a-z]{2}_[A-Z]{2}$");
	/** The machine's locale; en_US where it names no country (as under the C locale). */
	private static final Locale LOCALE = Locale.getDefault().getCountry().isEmpty() ? Locale.US : Locale.getDefault();

	/** Returns the text of the key; a missing key throws MissingResourceException. */
	public static String getSimpleMessage(String key) {
		return ResourceBundle.getBundle("mellevex.messages", LOCALE).getString(key);
	}

	/** Returns the text of the key with args filled in; a null format means the default one. */
	public static String getCompoundMessage(String key, Format[] formats, Object[] args, boolean exceptionMessage) {
		MessageFormat mf = new MessageFormat(getSimpleMessage(key), LOCALE);
		for (int i = 0; formats != null && i < formats.length; i++) {
			if (formats[i] != null) {
				mf.setFormatByArgumentIndex(i, formats[i]);
			}
		}
		return mf.format(args);
	}

	/** The current locale as a file name postfix, such as "_en_US". */
	public static String getActualLocaleAsNamePostfix() {
		return "_" + LOCALE.getLanguage() + "_" + LOCALE.getCountry();
	}

	/** The locale postfix that ends name ("abc_de_DE" gives "_de_DE"), or null. */
	public static String getLocalePostfix(String name) {
		Matcher m = LOCALE_POSTFIX.matcher(name);
		return m.find() ? m.group() : null;
	}
}
