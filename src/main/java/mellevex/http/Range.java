package mellevex.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class implements support range requests
 * Mozilla is really picky about correct response when range is requested
 * for websurfing it's best to use this one
 */

public class Range {
	HttpServletRequest	m_request;
	HttpServletResponse	m_response;
	static final int SIZE = 65536;
	
	/**
	 * Constructor
	 * @param request HttpServletRequest proxy interface
	 * @param response HttpServletResponse proxy interface
	 */
	public Range(HttpServletRequest request, HttpServletResponse response){
		m_request = request;
		m_response = response;
	}

	/**
	 * Send the data requested by the client
	 * @param path file to send
	 * @throws IOException management
	 */
	public void sendRequestedRange(String path) throws IOException {
		
		// parse "Range: bytes=%d-%d" header
		long start = 0;
		long end = 0;
				
		boolean	rangeFound = false;
		String range = m_request.getHeader("Range");

		if (range == null){
			rangeFound = false;	// no header is like 0-
		} else {
			if (range.startsWith("bytes=")){
				range = range.substring(6);
				int pos = range.indexOf("-");
				if (pos != -1){
					try {
						start = Long.parseLong(range.substring(0,pos));
						if (pos + 1 == range.length()){
							end = -1L;
						} else {
							end = Long.parseLong(range.substring(pos+1)) + 1;
						}
						rangeFound = true;
					} catch (Throwable e) {}
				}
			}
		}
		
		File file = new File(path);	// get file
		long	length = file.length();

		if (rangeFound){		
			// do EOF 
			if (end == -1)
				end = length;

			// reality checks
			if (end > length)
				end = length;
			if (start > length)
				start = length;
			if (end < start)
				end = start;

			// tell browser what we are sending
			String strContent = "bytes " + Long.toString(start) + "-" + Long.toString(end-1) + "/" + Long.toString(length);
			m_response.setHeader("Content-Range", strContent);
			strContent = Long.toString(end - start);
			m_response.setHeader("Content-length", strContent);
			
			m_response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT); // partial data
		} else {
			// no range
			start = 0;
			end = length;
			
			// check date and tag
			long lms = m_request.getDateHeader("If-Modified-Since");
			String etag = m_request.getHeader("If-None-Match");
			
			if (etag != null || lms > 0){
				boolean eq = true;
				
				if (etag != null)
					eq = etag.equals("" + file.lastModified());

				if (lms > 0)	// the header holds whole seconds
					if (lms / 1000 != file.lastModified() / 1000)
						eq = false;
				
				if (eq){
					m_response.sendError(HttpServletResponse.SC_NOT_MODIFIED);	// 304
					return;
				}
			}
			
			// tell browser what we are sending
			String strContent = Long.toString(length);
			m_response.setHeader("Content-length", strContent);
			m_response.setDateHeader("Last-Modified", file.lastModified());
			m_response.setHeader("ETag", "" + file.lastModified());			
			m_response.setStatus(HttpServletResponse.SC_OK); // full data
		}

		ServletOutputStream	outData = m_response.getOutputStream();
		FileInputStream fis = new FileInputStream(path);
		try {
			if (start != 0)
				fis.skip(start);

			byte[] buffer = new byte[SIZE];
			
			while (end > start){
				int size = SIZE;
				
				if (end - start < SIZE)
					size = (int)(end - start);
				int readed = fis.read(buffer, 0, size);
				outData.write(buffer, 0, readed);
				start += readed;
			}
		} finally {
			fis.close();
		}
	}
}
