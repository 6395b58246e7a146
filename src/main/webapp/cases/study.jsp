<%@ page session="false" trimDirectiveWhitespaces="true" import="javax.servlet.http.Cookie,mellevex.dotcom.DotcomConfig,mellevex.imsession.IMEnvBase,mellevex.imsession.IMSession,mellevex.jsputil.ProxyToolbox,mellevex.util.MultipartRequest,mellevex.util.Syslog" %><%
// A page about a study (cStudy). A hub that does not own the study passes the request on towards
// the owner (ProxyToolbox); the owner answers with the study and the identity the request carries.
IMSession imsession = new IMSession(null);
imsession.request = request;
imsession.response = response;
imsession.out = out;
StringBuilder cookieNames = new StringBuilder();
Cookie[] cookies = request.getCookies();
for (int i = 0; cookies != null && i < cookies.length; i++) {
	cookieNames.append(" ").append(cookies[i].getName());
	if ("sessionid".equals(cookies[i].getName())) {
		imsession.COOKIE.setProperty("sessionid", cookies[i].getValue());
	}
}
ProxyToolbox.init(imsession, request, new Syslog("study.jsp", 0, IMEnvBase.getEnv("LOG_FACILITY")));
String contentType = request.getContentType();
MultipartRequest mp = contentType != null && contentType.startsWith("multipart/") ? imsession.getMpRequest() : null;
String study = mp != null ? mp.getParameter("cStudy") : request.getParameter("cStudy");
if (!ProxyToolbox.checkAndProxy(imsession, study, mp, false)) {
	out.println("Study " + study + " on " + DotcomConfig.selfId() + " for " + imsession.regID + " [" + imsession.regRights + "]");
	out.println("session " + imsession.COOKIE.getProperty("sessionid") + "; x " + (mp != null ? mp.getParameter("x") : request.getParameter("x")) + "; cookies" + cookieNames);
}
%>