package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** Static utilities: logging, text, files, processes and dates. */
public class Helper {

	private static final AtomicLong COUNTER = new AtomicLong();

	/** The outcome of a finished external process. */
	public static class CommandResult {
		private final int m_exitCode;
		private final String m_output;

		CommandResult(int exitCode, String output) {
			m_exitCode = exitCode;
			m_output = output;
		}

		public int getExitCode() {
			return m_exitCode;
		}

		public String getOutput() {
			return m_output;
		}
	}

	public static void DEBUG(String msg) {
		Syslog.DEFAULT.syslog(7, msg);
	}

	public static void DEBUG(String tag, String msg) {
		DEBUG(tag + ": " + msg);
	}

	public static void INFOLOG(String msg) {
		Syslog.DEFAULT.syslog(6, msg);
	}

	public static void ERRORLOG(String msg) {
		Syslog.DEFAULT.syslog(3, msg);
	}

	public static void ERRORLOG(String tag, String msg) {
		ERRORLOG(tag + ": " + msg);
	}

	/** Logs an unexpected throwable with its stack trace; the caller carries on. */
	public static void defaultCatch(Throwable t) {
		ERRORLOG(throwable2String(t));
	}

	public static String throwable2String(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** A readable rendering: throwables with their stack trace, arrays (primitive ones too) element by element. */
	public static String toString(Object o) {
		if (o instanceof Throwable) {
			return throwable2String((Throwable) o);
		}
		if (o != null && o.getClass().isArray()) {
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0; i < Array.getLength(o); i++) {
				sb.append(i > 0 ? ", " : "").append(toString(Array.get(o, i)));
			}
			return sb.append("]").toString();
		}
		return String.valueOf(o);
	}

	/** Form-URL-encodes in the platform charset. */
	public static String URLEncode(String s) {
		return URLEncoder.encode(s, Charset.defaultCharset());
	}

	public static String URLEncodeUTF8(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** The inverse of URLEncode. */
	public static String URLDecode(String s) {
		return URLDecoder.decode(s, Charset.defaultCharset());
	}

	/** Escapes text for HTML, in element text and in single- or double-quoted attributes. */
	public static String htmlEncode(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String htmlEncode(String s, boolean displayText) {
		return htmlEncode(s);
	}

	/** Replaces every literal occurrence of from. */
	public static String replace(String src, String from, String to) {
		return src == null ? null : src.replace(from, to);
	}

	public static String[] sortCaseInSensitive(String[] a) {
		String[] sorted = a.clone();
		Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		return sorted;
	}

	/** Packs a list into one string of hex digits and '_', each item led by '_'. */
	public static String encodeList(String[] items) {
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			sb.append('_').append(encodeByRty(item));
		}
		return sb.toString();
	}

	/** The inverse of encodeList: a mutable list, or null for null. */
	public static List<String> decomposeEncodedList(String s) {
		if (s == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		String[] parts = s.split("_", -1);
		for (int i = 1; i < parts.length; i++) {
			list.add(decodeByRty(parts[i]));
		}
		return list;
	}

	/** Each character as four lower-case hex digits: safe in input names and JS strings, never holding 'X'. */
	public static String encodeByRty(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			sb.append(String.format("%04x", (int) c));
		}
		return sb.toString();
	}

	/** The inverse of encodeByRty; malformed input throws NumberFormatException. */
	public static String decodeByRty(String s) {
		if (s.length() % 4 != 0) {
			throw new NumberFormatException("Not an encoded string: " + s);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i += 4) {
			sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
		}
		return sb.toString();
	}

	/** The whole file, or null when it is missing or unreadable. */
	public static String readTextFile(String path) {
		try {
			return Files.readString(new File(path).toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	public static void writeTextFile(String path, String text) {
		try {
			Files.writeString(new File(path).toPath(), text, StandardCharsets.UTF_8);
		} catch (IOException e) {
			ERRORLOG("Helper.writeTextFile", path + ": " + e);
		}
	}

	public static void copy(File src, File dst) throws IOException {
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void removeDirectoryRecursively(String path) {
		File[] children = new File(path).listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i].isDirectory() && !Files.isSymbolicLink(children[i].toPath())) {
				removeDirectoryRecursively(children[i].getPath());
			} else {
				children[i].delete();
			}
		}
		new File(path).delete();
	}

	/** Runs a process and returns its output (stdout and stderr); env is the whole environment ("KEY=value"), or null to inherit. */
	public static String runCommand(String[] argv, String[] env) throws IOException {
		return runCommandEx(argv, env).getOutput();
	}

	public static CommandResult runCommandEx(String[] argv, String[] env) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(argv).redirectErrorStream(true);
		if (env != null) {
			pb.environment().clear();
			for (String e : env) {
				int eq = e.indexOf('=');
				pb.environment().put(e.substring(0, eq), e.substring(eq + 1));
			}
		}
		Process p = pb.start();
		String output = new String(p.getInputStream().readAllBytes());
		try {
			return new CommandResult(p.waitFor(), output);
		} catch (InterruptedException e) {
			p.destroy();
			throw new IOException("Interrupted while waiting for " + argv[0]);
		}
	}

	/** A new value on every call. */
	public static long getCounter() {
		return COUNTER.incrementAndGet();
	}

	/** yyyyMMddHHmmss, safe in a file name. */
	public static String longToDateTime(long millis) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(millis));
	}

	/** yyyyMMdd, the format of THEDATE. */
	public static String longToDate(long millis) {
		return new SimpleDateFormat("yyyyMMdd").format(new Date(millis));
	}

	public static String calcDayStr(Calendar c) {
		return longToDate(c.getTimeInMillis());
	}

	/** The Java package of the task classes: the last path segment of the product directory. */
	public static String convertPathForJavaTask(String dir) {
		String path = dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir;
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
