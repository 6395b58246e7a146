package mellevex.dcprocessing;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends lines, each after its date and time, to one file. It never throws: a line that cannot be
 * written is lost.
 */
class Logger {

	private final String m_fileName;

	Logger(String fileName) {
		m_fileName = fileName;
	}

	synchronized void log(String line) {
		try (PrintWriter out = new PrintWriter(new FileWriter(m_fileName, true))) {
			out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + line);
		} catch (Exception e) {
		}
	}
}
