/*
 * Worker body for IMRemoteHttpCommand. It opens the connection through IMProxy, copies the status
 * and headers into the helper's response headers, then reads the body into a string buffer or the
 * caller's stream. Resetting elapsed after connecting and after each chunk keeps the caller's poll
 * loop from timing out while data arrives. On any failure it disconnects, clears the response,
 * closes and drops the stream, and logs. It sets finished last.
 */
package mellevex.http;

import mellevex.util.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/** implements working thread for IMRemoteHttpCommand */
class RemoteCommandThread implements Runnable {
	
	HttpHelper h;
	
	RemoteCommandThread(HttpHelper h){this.h = h;}
	
	public void run() {
		HttpURLConnection httpURLConnection = null;
		try {
			httpURLConnection = (HttpURLConnection) IMProxy.openConnection(h.url, h.postData, h.multipartRequest, h.requestHeaders);
			h.elapsed = 0;

			if (h.responseHeaders != null){
				try {
					h.responseHeaders.setProperty("HTTP_RESPONSE_CODE", String.valueOf(httpURLConnection.getResponseCode()));
					h.responseHeaders.setProperty("HTTP_RESPONSE_MESSAGE", String.valueOf(httpURLConnection.getResponseMessage()));
				} catch (Throwable t) {}
				
				// store response headers
				String key = null;
				// Starts at 1 because HttpURLConnection reports the status line as field 0, with a
				// null key.
				int i = 1;
				while (null != (key = httpURLConnection.getHeaderFieldKey(i))){
					String value = httpURLConnection.getHeaderField(i);
					if (value != null)
						h.responseHeaders.setProperty(key, value);
					i++;
				}
			}
			
			if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK){
				Helper.ERRORLOG(IMRemoteHttpCommand.class.getSimpleName(), "HTTP request returned " + httpURLConnection.getResponseCode() + " response code for " + h.url);
			}
			
			long length = -1;
			try {
				String size = httpURLConnection.getHeaderField("Content-Length");
				length = Long.parseLong(size);
			} catch (Throwable t) {}
			
			// allocate buffer and temp inLine string
			int BUFFER_SIZE = 1024 * 1024;
			int LINE_SIZE = 1024 * 64;
			// For a small known body, e.g. Content-Length 1000, the string buffer is sized to
			// exactly 1001 chars.
			if (0 < length && length <= 65536){
				BUFFER_SIZE = 1024 * 64;
				LINE_SIZE = (int)length + 1;
			}
			
			//receive response
			InputStream inputStream = httpURLConnection.getInputStream();

			byte[] buffer = new byte[BUFFER_SIZE];
			int  readed = 0;
			
			while ((readed = inputStream.read(buffer)) > 0){
				h.elapsed = 0;
				if (h.outStream == null){
					if (h.response == null)
						h.response = new StringBuffer(LINE_SIZE);
					// ISO-8859-1 maps each byte to one char, so the bytes survive unchanged in the
					// string.
					h.response.append(new String(buffer,0,readed,"ISO-8859-1"));
				} else {
					h.outStream.write(buffer, 0, readed);
				}
			}
			
			inputStream.close();
			if (h.outStream != null)
				h.outStream.close();
			
			httpURLConnection.disconnect();

		} catch (Throwable t){
			if (httpURLConnection != null)
				httpURLConnection.disconnect();
			h.response = null;
			
			try {
				Helper.ERRORLOG(IMRemoteHttpCommand.class.getSimpleName(), "An exception has been caught while requesting " + h.url + ": " + Helper.throwable2String(t));
			} catch (Throwable tt) {}
			
			if (h.outStream != null){
				try {
					h.outStream.close();
				} catch (IOException e) {}
				h.outStream = null;
			}
		}
		
		// Set only after all results are written, so the polling caller reads a complete helper.
		h.finished = true;
	}
}
