/*
 * Runs one HTTP request on a worker thread and waits for it up to a timeout. It either returns the
 * body as a string or copies it into a caller's stream. Each public call sets the output target on
 * the shared HttpHelper. doCall then resets the helper, starts a RemoteCommandThread and polls its
 * finished flag every 50 ms. A multipart body is put on the helper before the call and cleared
 * after it, so a later call sends its own body.
 */
package mellevex.http;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * The IMRemoteHttpCommand class is created to request and get results from
 * remote web-server. 
 */
public class IMRemoteHttpCommand {
	
	HttpHelper helper;
	
	/**
	 * Compared against the poll loop's elapsed counter. The worker resets that counter after
	 * connecting and after each chunk read, so the timeout limits idle time, not total time.
	 */
	long timeout = 180000; // 3 minutes
	
	public IMRemoteHttpCommand(URL url){
		helper = new HttpHelper();
		helper.url = url;
	}
	
	public IMRemoteHttpCommand(String protocol, String host, int port, String path){
		helper = new HttpHelper();

		try {
			// If this fails, the URL stays null and the error is only logged.
			helper.url = IMProxy.createURL(protocol, host, port, path);
		} catch (IOException t) {
			try {
				Helper.ERRORLOG(IMRemoteHttpCommand.class.getSimpleName(), "An exception caught while constructing URL for " + protocol + "://" + host + ":" + port + "/" + path + " :: " + Helper.throwable2String(t));
			} catch (Throwable tt) {}
		}
	}
	
	private void doCall(final byte[] data, java.util.Properties requestHeaders, java.util.Properties responseHeaders){

		helper.postData = data;
		helper.requestHeaders = requestHeaders;
		helper.responseHeaders = responseHeaders;
		helper.finished = false;
		helper.elapsed = 0;
		helper.response = null;
		final Thread t = new Thread(new RemoteCommandThread(helper));

		t.start();
    
		try {
			// Each pass adds 50 to elapsed, so the default 180000 allows 3600 idle polls before
			// giving up.
			while(!helper.finished && helper.elapsed < timeout){
				Thread.sleep(50);
				helper.elapsed += 50;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		helper.multipartRequest = null; // a later call sends its own body
		
		// On timeout the worker is interrupted, and the caller's response headers get
		// IM_INTERRUPTED=true.
		if (helper.finished == false){
			// interrupt long request 
			try {
				t.interrupt();
			} catch (Throwable e1) {} // just to make sure exception is never be thrown 
				
			// put marker to response headers and return empty response
			if (responseHeaders != null)
				responseHeaders.setProperty("IM_INTERRUPTED", "true");
		}
	}


	public String call(byte[] data, java.util.Properties requestHeaders, java.util.Properties responseHeaders){
		helper.outStream = null;
		doCall(data, requestHeaders, responseHeaders);
		// Null when no body arrived or the worker caught an exception, since the worker clears
		// response on failure.
		return (helper.response == null) ? null : helper.response.toString();
	}
	
	public String call(String data, java.util.Properties requestHeaders, java.util.Properties responseHeaders){			
		// getBytes uses the platform default charset.
		return call((null == data) ? null : data.getBytes(), requestHeaders, responseHeaders);
	}

	public String call(MultipartRequest mr, java.util.Properties requestHeaders, java.util.Properties responseHeaders){
		
		IMEnv.debugLog("IMRemoteHttpCommand::call() multipart request");
		
		helper.multipartRequest = mr;
		return call((byte [])null, requestHeaders, responseHeaders);
	}

	public boolean getToStream(OutputStream out, byte[] data, java.util.Properties requestHeaders, java.util.Properties responseHeaders){
		
		helper.outStream = out;
		
		doCall(data, requestHeaders, responseHeaders);
		
		// The worker sets outStream to null only when it catches an exception, so false means out
		// was null or the request failed.
		return (helper.outStream != null);
	}

	public boolean getToStream(OutputStream out, String data, java.util.Properties requestHeaders, java.util.Properties responseHeaders){
		return getToStream(out, (null == data) ? null : data.getBytes(), requestHeaders, responseHeaders);
	}

	public boolean getToStream(OutputStream out, MultipartRequest mr, java.util.Properties requestHeaders, java.util.Properties responseHeaders){
		helper.multipartRequest = mr;
		return getToStream(out, (byte [])null, requestHeaders, responseHeaders);
	}
	
	// timeout in millisecond
	public void setTimeout(long value){
		this.timeout = value;
	}
	
}
