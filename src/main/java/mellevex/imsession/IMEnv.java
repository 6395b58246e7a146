package mellevex.imsession;

import mellevex.util.IMProperties;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** Settings, config files and the database connection of this installation. */
public class IMEnv extends IMEnvBase {

	public static final String ARCHIVE_CONF = getEnv("ARCHIVE_VAR") + "/archive.cfg";
	public static final String GUI_CONF = getEnv("CONF") + "/gui.cfg";

	private static Connection m_db = null;

	/** Returns the shared database connection (DB_URL, DB_USER, DB_PASSWORD), opened on first use. */
	public static synchronized Connection getDB() throws SQLException {
		if (m_db == null || m_db.isClosed()) {
			String url = getEnv("DB_URL");
			if (url == null) {
				url = "jdbc:mariadb://localhost:3306/imdb";
			}
			m_db = DriverManager.getConnection(url, getEnv("DB_USER"), getEnv("DB_PASSWORD"));
		}
		return m_db;
	}

	public static void debugLog(String msg) {
		Syslog.debugLog(msg);
	}

	/** Returns one key of a .rec file, or null when the file or the key is missing. */
	public static String getConfigProperty(String file, String key) {
		return getConfigProperty(file, key, null);
	}

	public static String getConfigProperty(String file, String key, String def) {
		IMProperties props = new IMProperties();
		props.recRead(file);
		return props.getProperty(key, def);
	}

	/** Looks the key up in the files in turn; the first file that has it wins. */
	public static String getConfigProperty(String[] files, String key) {
		for (String file : files) {
			String value = getConfigProperty(file, key);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/** The component prefix of this installation (self.rec key CompPrefix), "" when none. */
	public static String getCompPrefix() {
		return getConfigProperty(getEnv("CONF") + "/self.rec", "CompPrefix", "");
	}

	/** The component type put into file names (self.rec key CompTypePrefix), "" when none. */
	public static String getCompTypePrefix() {
		return getConfigProperty(getEnv("CONF") + "/self.rec", "CompTypePrefix", "");
	}
}
