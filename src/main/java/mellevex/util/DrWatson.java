package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.FileWriter;
import java.io.IOException;

/** An alert for the administrator, written to the DRWATSON_ERROR_FILE once for each id. */
public class DrWatson {

	private final String m_id;
	private final String m_message;

	public DrWatson(String id, int alertCount, int userAction, String message) {
		m_id = id;
		m_message = message;
	}

	/** Appends "id: message" to the alert file unless an alert with this id is there already. */
	public void CheckAndSend() {
		String file = IMEnvBase.getEnv("DRWATSON_ERROR_FILE");
		synchronized (DrWatson.class) {
			String sent = Helper.readTextFile(file);
			if (sent != null && ("\n" + sent).contains("\n" + m_id + ": ")) {
				return;
			}
			try (FileWriter out = new FileWriter(file, true)) {
				out.write(m_id + ": " + m_message + "\n");
			} catch (IOException e) {
				Helper.ERRORLOG("DrWatson", file + ": " + e);
			}
		}
	}
}
