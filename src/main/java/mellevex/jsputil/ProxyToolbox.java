package mellevex.jsputil;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.HttpSettings;
import mellevex.exception.IMException;
import mellevex.http.IMProxy;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.DrWatson;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.MultipartRequest;
import mellevex.util.Syslog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * collection of methods for doing a proxy for some request
 */
public class ProxyToolbox {
    //the identity headers are never passed as the client sent them: they are set from imsession
    static String [] noPassNormalHeaders = {"content-length", "cookie", "host", "imregid", "imreggroup", "imregrights"};
    static String [] noPassMultipartHeaders = {"content-length", "content-type", "cookie", "host", "imregid", "imreggroup", "imregrights"};
    static Set<String> noPassCookies = new HashSet<>(Set.of("JSESSIONID")); //contains unchanged none pass cookies - which wont passs to the other server
    static String [] noPassResponseHeaders = {"connection", "keep-alive", "transfer-encoding"};        
    static Syslog m_logger = new Syslog("ProxyToolbox", 0, IMEnvBase.getEnv("LOG_FACILITY"));
    public static final String VIEWERCLIENT = "viewerclient";
    public static final String VIEWERCLIENTENC ="viewerclientEnc";

    public ProxyToolbox(){
    	noPassCookies.add("JSESSIONID");
    }
    
	
	/**
	 * tests the given header name (case insensitive) and value. if the header belongs to the given group of headers
	 * which are skipped, or the name or value is null, then false will be returned
	 */
	public static boolean isPassHeader(String hname, String hvalue, String [] skipHeaders) { 
		if (null==hname||null==hvalue) return false;
		for (int i=0; i<skipHeaders.length; i++) {
			if (skipHeaders[i].equalsIgnoreCase(hname)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * passes the cookies from the given request to properties set 
	 * 
	 * all cookies gets passed except the ones in noPassCookies
	 * 
	 */
	public static void passCookies(HttpServletRequest request, Properties headersSet) {
		Cookie cookies[];
		String cookiesString="";
		if ((cookies = request.getCookies()) != null) {           
			for (int i=0; i<cookies.length; i++) {
				String cookieName = cookies[i].getName();
				if (noPassCookies.contains(cookieName)) {
					continue;
				}
				String cookieValue = cookies[i].getValue();
				if (VIEWERCLIENT.equals(cookieName)) {
					cookieName = VIEWERCLIENTENC;
					cookieValue = Helper.URLEncodeUTF8(cookieValue);
				}
				cookiesString+=";"+cookieName+"="+cookieValue;
			}
			if (!"".equals(cookiesString))
				headersSet.setProperty("cookie", cookiesString.substring(1));
		}        	    	
	}
	
	/**
	 * tests the given response header name (case insensitive). if the header belongs to the
	 * skipped response headers then false will be returned
	 */
	public static boolean isPassResponseHeader(String hname) { 
		for (int i=0; i<noPassResponseHeaders.length; i++) {
			if (noPassResponseHeaders[i].toLowerCase().equals(hname.toLowerCase())) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Proxies the current request to the server with the given id
	 *
	 * @return always null
	 */
	public static String  proxyURL(IMSession imsession, String id, MultipartRequest multipartRequest) {
		HttpServletRequest req = imsession.request;
		HttpServletResponse resp = imsession.response;
		JspWriter out = imsession.out;
		Syslog logger = new Syslog("proxyURL", 0, IMEnvBase.getEnv("LOG_FACILITY"));
		HttpURLConnection connection = null;
		boolean sendReqIdx = true;
		if (multipartRequest!=null) {
			sendReqIdx = !"true".equals(multipartRequest.getParameter("cServerRequestor"));
		} else {
			sendReqIdx = !"true".equals(imsession.request.getParameter("cServerRequestor"));
		}				
		
		try {
			String originalMethod = req.getMethod();
			String requestRequestUri = req.getRequestURI();

			HttpSettings settings = new HttpSettings(id);
			if (multipartRequest!=null && multipartRequest.isMultiPart()) {
				//send the url with the update/insert request      
				Properties headersSet = new Properties();            
				String passLockId = IMLock.getPassLockID(imsession,headersSet);
				//now collect the sessid, regID and regid		
				if (null==multipartRequest.getParameter("cSessionID")) {
					String sessid = imsession.COOKIE.getProperty("sessionid");
					if (null!=sessid) {
						//pass to the url
						multipartRequest.addParam("cSessionID", sessid, 0);
					}
					if (null!=imsession.regID) {
						multipartRequest.addParam("cRegID", imsession.regID, 0);
					}
					if (null!=imsession.regGroup) {
						multipartRequest.addParam("cRegGroup", imsession.regGroup, 0);
					}
					if (null!=imsession.regRights) {
						multipartRequest.addParam("cRegRights", imsession.regRights, 0);
					}
					//if there's lock-pass pair pass the request to the report server 
					if (null!=passLockId) {
						try {
							//imLock returns things in the form: "imlock=something"
							int eqpos = passLockId.indexOf("=");
							multipartRequest.addParam(passLockId.substring(0,eqpos), Helper.URLDecode(passLockId.substring(eqpos+1)), 0);
						} catch (Throwable e) {
							//ignored
						}
					}
				}
				if (sendReqIdx) {
					multipartRequest.addParam("cServerRequestor", "true", 0);            						
				}
				
				//now connect to the targetturl and get the responce     
				String tmpURL= requestRequestUri;
				URL targetUrl = IMProxy.createURL(settings.getScheme(), settings.getHost(), settings.getPort(), tmpURL);

				logger.syslog(7, settings.getScheme()+"://"+settings.getHost()+":"+settings.getPort()+" "+tmpURL);

				//collect all headers
				Enumeration eheadersnames = req.getHeaderNames();
				while (eheadersnames.hasMoreElements()) {
					String hname = (String)eheadersnames.nextElement();
					String hvalue = req.getHeader(hname);
					if (isPassHeader(hname, hvalue, noPassMultipartHeaders)) {
						headersSet.setProperty(hname, hvalue);
					} 
				}
				//pass cookies - all of them except the JSESID
				passCookies(req, headersSet);
				headersSet.setProperty("Content-Type", multipartRequest.getContentType());
				//the identity passed on is the one of imsession (init takes over one passed by a parent or child server only)
				if (null!=imsession.regID) {
					logger.syslog(7, "Set RegID: "+imsession.regID+" "+imsession.regGroup+" "+imsession.regRights);
					headersSet.setProperty("IMRegID", imsession.regID);
					if (null!=imsession.regGroup) headersSet.setProperty("IMRegGroup", imsession.regGroup);
					if (null!=imsession.regRights) headersSet.setProperty("IMRegRights", imsession.regRights);
				}
				//pass the request and get the responce
				connection = (HttpURLConnection)IMProxy.openConnection(targetUrl, multipartRequest.getMultipartBody(), headersSet);
			} else {
				//its a normal request
				String allparams = req.getQueryString();
				Properties headersSet = new Properties();
				String passLockId = IMLock.getPassLockID(imsession,headersSet);
				String imSession = "";
				//if there's a session data - add it to the params.
				String sessionid = imsession.COOKIE.getProperty("sessionid");
				if (null!=sessionid) {
					imSession+="&cSessionID="+Helper.URLEncode(sessionid);
				}
				if (null!=imsession.regID) {
					imSession+="&cRegID="+Helper.URLEncode(imsession.regID);
				}
				if (null!=imsession.regGroup) {
					imSession+="&cRegGroup="+Helper.URLEncode(imsession.regGroup);
				}
				if (null!=imsession.regRights) {
					imSession+="&cRegRights="+Helper.URLEncode(imsession.regRights);
				}
				if (null!=passLockId) {
					imSession+="&"+passLockId;
				}
				if (sendReqIdx) {
					imSession+="&cServerRequestor=true";
				}
				if (!"".equals(imSession) && !"POST".equals(originalMethod.toUpperCase())) {
					if (null==allparams) {
						allparams=imSession.substring(1);
					} else
					if (-1==("&"+allparams).indexOf("&cSessionID=")) {
						allparams+=imSession;
					}
				}
				requestRequestUri+=(null==allparams?"":"?"+allparams);

				URL targetUrl = IMProxy.createURL(settings.getScheme(), settings.getHost(), settings.getPort(), requestRequestUri);
				logger.syslog(7, settings.getScheme()+"://"+settings.getHost()+":"+settings.getPort()+" "+requestRequestUri);
				//collect all headers
					Enumeration eheadersnames = req.getHeaderNames();
					while (eheadersnames.hasMoreElements()) {
						String hname = (String)eheadersnames.nextElement();
						String hvalue = req.getHeader(hname);
						if (isPassHeader(hname, hvalue, noPassNormalHeaders)) {
							headersSet.setProperty(hname, hvalue);
						} 
					}
				//now get all cookies
				passCookies(req, headersSet);
				//the identity passed on is the one of imsession (init takes over one passed by a parent or child server only)
				if (null!=imsession.regID) {
					logger.syslog(7, "Set RegID: "+imsession.regID+" "+imsession.regGroup+" "+imsession.regRights);
					headersSet.setProperty("IMRegID", imsession.regID);
					if (null!=imsession.regGroup) headersSet.setProperty("IMRegGroup", imsession.regGroup);
					if (null!=imsession.regRights) headersSet.setProperty("IMRegRights", imsession.regRights);
				}
				String postString = null;
				//if its a post - regenerate the postString
				if ("POST".equals(originalMethod.toUpperCase())) {
					postString = "";
					//get all parameters
					Enumeration eparams = req.getParameterNames();
					while (eparams.hasMoreElements()) {
						String param = (String)eparams.nextElement();
						String[] pvalues = req.getParameterValues(param);
						for (int pv=0; pv<pvalues.length; pv++) {
							postString+="&"+Helper.URLEncode(param)+"="+Helper.URLEncode(pvalues[pv]);
						}
					}
					if (!"".equals(imSession) && -1==("&"+postString).indexOf("&cSessionID=")) {
						postString+=imSession;
					}

					if (!"".equals(postString)) postString = postString.substring(1);
					//the parameter values may hold session ids and user data, so only the size is logged
					logger.syslog(7, "postParams: "+postString.length()+" chars");
				}
				//pass the request and get the responce
				connection = (HttpURLConnection)IMProxy.openConnection(targetUrl, postString, headersSet);
			}
			//transfer returned status
			resp.setStatus(connection.getResponseCode());
			//ISO-8859-1 unless the transferred Content-Type names a charset
			resp.setCharacterEncoding("ISO-8859-1");
			//now transfer all headers if they are not in the skip ones; a repeated header (Set-Cookie) keeps each of its values
			String key = null;
			for (int h=1; null!=(key = connection.getHeaderFieldKey(h)); h++) {
				if (isPassResponseHeader(key)) {
					resp.addHeader(key, connection.getHeaderField(h));            						
				}
			}
			//now transfer the content: decoded in the response's charset, which out encodes again (ISO-8859-1: byte for byte)
			Reader is = new InputStreamReader(connection.getInputStream(), resp.getCharacterEncoding());
			char[] buf = new char[1024];
			int cnt = 0;
			while ((cnt = is.read(buf))>0) {
				out.write(buf, 0, cnt);
			}            			
			is.close();
			connection.disconnect();
		} catch (Throwable e) {
			//something wrong happened
			resp.setHeader("IMLock", "INTERRUPTED");
			resp.setHeader("IM_INTERRUPTED", "true");
			try {
				out.print("FAILED");
			} catch (IOException ex) {
			}
			logger.syslog(7, "EXCEPTION 2: "+Helper.throwable2String(e));                		
			if (null!=connection) connection.disconnect();
		}
		return null;
	}	

	
	/**
	 * Proxies the request to the server with the given proxyID. Returns false only if proxyID is null.
	 * @param studyInstanceUID The uid reported when an inconsistent ownership is detected.
	 * @param multipartRequest null in case of a GET/POST request.
	 */
	public static boolean doProxy(IMSession imsession, String proxyID, MultipartRequest multipartRequest, String studyInstanceUID) {
		if (null==proxyID) {
			m_logger.syslog(7, "doProxy() :: returns false");
			return false;
		}
		
		String serverRequestorParam = null;
		String serverRequestor = "false";
		
		String myID = null;
	
		if (multipartRequest!=null) {
			//Multipart parameters can only be retrieved from multipartRequest and not from the request object
			serverRequestorParam = multipartRequest.getParameter("cServerRequestor");
		} else {
			serverRequestorParam = imsession.request.getParameter("cServerRequestor");		
		}
		if (serverRequestorParam!=null) serverRequestor=serverRequestorParam;
		//now lets check if we need to do a proxy
		try {
			myID = DotcomToolbox.checkClient(imsession, null, false).getProperty("ID");
		} catch (Throwable e) {
		}
		String serverIP = IMEnvBase.getEnv("SERVERIP");
		if (serverIP==null) {
			serverIP="NULL";
		}

		m_logger.syslog(7, "doProxy() :: proxyID "+proxyID+" / "+serverRequestor+" OUR IP:"+serverIP+"; Request IP: "+imsession.request.getRemoteAddr());
		//now test
		if ("true".equals(serverRequestor) && (proxyID.equals(myID) || serverIP.equals(imsession.request.getRemoteAddr()))) {
			m_logger.syslog(7, "doProxy() :: Set Interrupted headers");
			imsession.response.setHeader("IMLock", "INTERRUPTED");
			imsession.response.setHeader("IM_INTERRUPTED", "true");
			try {
				imsession.out.print("FAILED");
			} catch (IOException ex) {
			}
			//and set the error and let the user sort out
			m_logger.syslog(7, "doProxy() :: Send Dr Watson message");
			DrWatson drw = new DrWatson("inconsistentOwner"+studyInstanceUID, 1, 1,"Inconsistent ownership for study "+studyInstanceUID);
			m_logger.syslog(7, "doProxy() :: CheckAndSend");
			drw.CheckAndSend();
			m_logger.syslog(3, "Inconsistent ownership for study "+studyInstanceUID);
		} else {
			//now re-call the page on the other server
			m_logger.syslog(7, "doProxy() :: start proxyURL");
			proxyURL(imsession, proxyID, multipartRequest);
			m_logger.syslog(7, "doProxy() :: returns true");
		}
		return true;		
	}
	
	/**
	 * Checks whether we are the owners of that report/study to which the request refers. If not
	 * the request is proxied to appropriate server.
	 * <p>
	 * The procedure uses doProxy after getting the appropriate proxyID.
	 * 
	 * @param multipartRequest The request which is to be proxied. <b>Null</b> in case of a GET/
	 * POST request and must be provided in case of a multipart request. This is because multipart 
	 * parameters can only be retrieved  
	 * from multipartRequest and not from the request object.
	 */	
	
	public static boolean checkAndProxyReport(IMSession imsession, String studyInstanceUID, String reportOID, MultipartRequest multiPartRequest) throws IMException, SQLException {
		if (null == reportOID || reportOID.length() == 0) return checkAndProxy(imsession, studyInstanceUID, multiPartRequest, false);
		String proxyID = Dotcom.getOrderReportProxyID(imsession, studyInstanceUID, reportOID);
		return doProxy(imsession, proxyID, multiPartRequest, studyInstanceUID + "_" + reportOID);
	}
		
	/**
	 * Looks up the proxy ID of the given study and proxies the request through doProxy.
	 * 
	 * @param createReq passed on to Dotcom.getProxyID
	 * 
	 */
	public static boolean checkAndProxy(IMSession imsession, String studyInstanceUID, MultipartRequest multiPartRequest, boolean createReq) throws IMException, SQLException{
		String proxyID = null;

		proxyID = Dotcom.getProxyID(imsession, studyInstanceUID, createReq);
		return doProxy(imsession, proxyID, multiPartRequest, studyInstanceUID);
	}
	
	/**
	 * does the same as checkAndProxy with a null multipart request
	 * 
	 */	
	public static boolean checkAndProxy(IMSession imsession, String studyInstanceUID, boolean createReq) throws IMException, SQLException{
		return checkAndProxy(imsession, studyInstanceUID, null, createReq);
	}
	
	
	/**
	 * This method gets the automatically passed parameters for the regID and session
	 * from the headers passed by the parent server. This data is set into imsession
	 * 
	 * @return true if it is a child request
	 */
	public static boolean init(IMSession imsession, HttpServletRequest request, Syslog logger) {
		boolean childRequest = false;        
		if ((null==imsession.COOKIE.getProperty("sessionid"))&&null!=request.getParameter("cSessionID")
				&& isParentOrChildAddr(request.getRemoteAddr(), logger)) {
			imsession.COOKIE.setProperty("sessionid", request.getParameter("cSessionID"));
		}
		if (null!=request.getHeader("IMRegID")||null!=request.getParameter("cRegID")) {
			logger.syslog(7, "IMRegID header: "+request.getHeader("IMRegID")+"| "+
					request.getParameter("cRegID")+
					" ("+request.getParameter("cStudy")+")"
					+" ["+request.getRemoteAddr()+"]");
			try {
				String remoteAddr = request.getRemoteAddr();
				//check whether the caller is a parent or child machine
				if (remoteAddr!=null) {
					if (Dotcom.checkAddr(remoteAddr, "P") ||
							Dotcom.checkAddr(remoteAddr, "C")) {                    
						//take over the identity passed by the calling server
						childRequest = true;
						imsession.setRegID(request.getHeader("IMRegID"));
						imsession.regRights = request.getHeader("IMRegRights");               
						imsession.regGroup = request.getHeader("IMRegGroup");
						if (imsession.regID == null) {
							//try to create the session if passed by POST
							imsession.setRegID(request.getParameter("cRegID"));
							imsession.regRights = request.getParameter("cRegRights");               
							imsession.regGroup = request.getParameter("cRegGroup");
							if ((null==imsession.COOKIE.getProperty("sessionid"))&&null!=request.getParameter("cSessionID")) {
								imsession.COOKIE.setProperty("sessionid", request.getParameter("cSessionID"));
							}
						}
						logger.syslog(7, "Parent/Child: "+imsession.regID+" "+imsession.regRights+" "+imsession.regGroup);
					}
				}
			} catch (Throwable e) {
				logger.syslog(3, "EXCEPTION 0: "+e.toString());
			}
		}
		return childRequest;
	}	

	/**
	 * checks whether the given address belongs to a parent or child machine
	 */
	private static boolean isParentOrChildAddr(String remoteAddr, Syslog logger) {
		if (remoteAddr == null) return false;
		try {
			return Dotcom.checkAddr(remoteAddr, "P") || Dotcom.checkAddr(remoteAddr, "C");
		} catch (Throwable e) {
			logger.syslog(3, "EXCEPTION 0: "+e.toString());
			return false;
		}
	}
}
