/*
 * Stamps each message with the time, ident and level and appends it to the facility's file, or
 * prints it to standard error when LOG is unset or the file fails to open; debugLog goes through
 * the shared DEFAULT.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A syslog-style logger: each line "date time ident[level]: msg" is appended to $LOG/facility.log.
 * Debug lines (level 7) are written only when DEBUG_LOG is "true".
 */
public class Syslog {

	static final Syslog DEFAULT = new Syslog("mellevex", 0, IMEnvBase.getEnv("LOG_FACILITY"));

	private final String m_ident;
	private final String m_facility;

	public Syslog(String ident, int option, String facility) {
		m_ident = ident;
		// A null facility writes to messages.log.
		m_facility = facility == null ? "messages" : facility;
	}

	public void syslog(int level, String msg) {
		// Any level from 7 up is dropped unless debug logging is on.
		if (level >= 7 && !debugLogEnabled()) {
			return;
		}
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + m_ident + "[" + level + "]: " + msg;
		String dir = IMEnvBase.getEnv("LOG");
		if (dir == null) {
			System.err.println(line);
			return;
		}
		// The class lock keeps lines from different instances in one process from interleaving in
		// a file.
		synchronized (Syslog.class) {
			new File(dir).mkdirs();
			try (PrintWriter out = new PrintWriter(new FileWriter(dir + "/" + m_facility + ".log", true))) {
				out.println(line);
			} catch (IOException e) {
				System.err.println(line);
			}
		}
	}

	public static void debugLog(String msg) {
		DEFAULT.syslog(7, msg);
	}

	public static boolean debugLogEnabled() {
		return "true".equals(IMEnvBase.getEnv("DEBUG_LOG"));
	}
}
