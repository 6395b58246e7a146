package mellevex.http;

import mellevex.util.MultipartRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Outgoing HTTP connections to the other devices. */
public class IMProxy {

	/** scheme://host:port followed by the path (which starts with "/" and may hold a query). */
	public static URL createURL(String scheme, String host, int port, String pathAndQuery) throws IOException {
		return new URL(scheme, host, port, pathAndQuery);
	}

	/** A multipart POST of mr, else a POST of postData, else a GET; every header given is sent. */
	public static URLConnection openConnection(URL url, byte[] postData, MultipartRequest mr, Properties requestHeaders) throws IOException {
		if (mr != null) {
			return open(url, mr.getMultipartBody(), mr.getContentType(), requestHeaders);
		}
		return open(url, postData, "application/octet-stream", requestHeaders);
	}

	/** A POST of a prebuilt body; its Content-Type is among the headers. */
	public static URLConnection openConnection(URL url, byte[] body, Properties requestHeaders) throws IOException {
		return open(url, body, null, requestHeaders);
	}

	/** A POST of the form string, or a GET when it is null. */
	public static URLConnection openConnection(URL url, String postString, Properties requestHeaders) throws IOException {
		return open(url, postString == null ? null : postString.getBytes(StandardCharsets.UTF_8),
				"application/x-www-form-urlencoded", requestHeaders);
	}

	/** Sends the request; a body goes out with a Content-Length, not chunked. */
	private static URLConnection open(URL url, byte[] body, String contentType, Properties requestHeaders) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		if (contentType != null && body != null) {
			conn.setRequestProperty("Content-Type", contentType);
		}
		if (requestHeaders != null) {
			for (String key : requestHeaders.stringPropertyNames()) {
				conn.setRequestProperty(key, requestHeaders.getProperty(key));
			}
		}
		if (body != null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
		}
		return conn;
	}
}
