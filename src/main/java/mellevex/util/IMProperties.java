package mellevex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Properties kept in ".rec" files: lines "key=value", the value taken literally after the first '='.
 * Blank lines and lines starting with '#' are skipped. A key on several lines holds several values,
 * which getProperty returns joined with "\n".
 */
public class IMProperties extends java.util.Properties {

	private static final long serialVersionUID = 1L;

	/** Loads the file into this object; a missing or unreadable file leaves it as it is. */
	public void recRead(String path) {
		Set<String> read = new HashSet<String>();
		try (BufferedReader in = new BufferedReader(new FileReader(path, StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				int eq = line.indexOf('=');
				if (line.length() == 0 || line.startsWith("#") || eq < 0) {
					continue;
				}
				String key = line.substring(0, eq);
				String value = line.substring(eq + 1);
				if (!read.add(key)) {
					value = getProperty(key) + "\n" + value;
				}
				setProperty(key, value);
			}
		} catch (IOException e) {
			Helper.DEBUG("IMProperties.recRead", path + ": " + e);
		}
	}

	/** Creates or overwrites the file in ".rec" format, and its directory when missing. */
	public void recWrite(String path) {
		new File(path).getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(path)) {
			recSave(out);
		} catch (IOException e) {
			Helper.ERRORLOG("IMProperties.recWrite", path + ": " + e);
		}
	}

	/** Writes all keys, sorted, in ".rec" format: one line for each value. */
	public void recSave(OutputStream out) throws IOException {
		Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		for (String key : new TreeSet<String>(stringPropertyNames())) {
			for (String value : getProperty(key).split("\n", -1)) {
				w.write(key + "=" + value + "\n");
			}
		}
		w.flush();
	}
}
