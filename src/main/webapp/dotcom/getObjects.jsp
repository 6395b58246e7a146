<%@ page session="false" trimDirectiveWhitespaces="true" import="java.io.File,java.util.Properties,mellevex.dotcom.Dotcom,mellevex.dotcom.DotcomConfig,mellevex.dotcom.multihub.ObjectGetter,mellevex.http.Range,mellevex.jsputil.DotcomToolbox,mellevex.util.Helper" %><%
// Sends objects.tar.gz of the session prepared by ObjectGetter (through Range). A DB-only hub first
// fetches it from the next hop down towards cSourceHub. A failure answers IM_INTERRUPTED: true and
// a status other than 200.
String cSession = request.getParameter("cSession");
String cSourceHub = request.getParameter("cSourceHub");
File workDir = (cSession == null) ? null : ObjectGetter.workDirFor(cSession);
File tarFile = (workDir == null) ? null : new File(workDir, "objects.tar.gz");
int failure = 0;
if (DotcomToolbox.checkIPAddress(request.getRemoteAddr(), "CP") == null) {
	failure = HttpServletResponse.SC_FORBIDDEN;
} else if (workDir == null) {
	failure = HttpServletResponse.SC_BAD_REQUEST;
} else if (DotcomConfig.selfDevice().isDbOnly()) {
	String firstHop = (cSourceHub == null) ? null : DotcomConfig.getConfig().getServerNameTowards(cSourceHub);
	if (firstHop == null || !DotcomConfig.selfDevice().isChild(firstHop)) {
		failure = HttpServletResponse.SC_NOT_FOUND;
	} else {
		workDir.mkdir();
		Properties responseMeta = new Properties();
		Dotcom.getHttpPage(tarFile, firstHop, "/dotcom/getObjects.jsp", request.getQueryString(), null, responseMeta);
		if (!"200".equals(responseMeta.getProperty("HTTP_RESPONSE_CODE")) || "true".equals(responseMeta.getProperty("IM_INTERRUPTED")))
			failure = HttpServletResponse.SC_BAD_GATEWAY;
	}
} else if (!tarFile.isFile() || !"true".equals(String.valueOf(Helper.readTextFile(workDir + "/done")).trim())) {
	failure = HttpServletResponse.SC_NOT_FOUND;
}
if (failure != 0) {
	Helper.ERRORLOG("getObjects.jsp", "session " + cSession + " from " + cSourceHub + " failed: " + failure);
	response.setHeader("IM_INTERRUPTED", "true");
	response.sendError(failure);
	return;
}
new Range(request, response).sendRequestedRange(tarFile.getPath());
%>