/*
 * Carries one HTTP request's inputs and results between the caller that polls finished and the
 * worker thread that fills them.
 */
package mellevex.http;

import mellevex.util.MultipartRequest;

import java.net.URL;

class HttpHelper {
	public URL url = null;
	public byte [] postData = null;
	public MultipartRequest multipartRequest = null;
	public java.util.Properties requestHeaders = null;
	public java.util.Properties responseHeaders = null;
	
	public StringBuffer response = null;
	public java.io.OutputStream	outStream = null;
	public volatile boolean finished = false;
	public long elapsed = 0;
}
