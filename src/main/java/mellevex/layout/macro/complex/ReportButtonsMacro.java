/*
 * Renders the study's report action panel as an HTML table, with a link or a disabled button for
 * each action depending on the operating mode, the session's rights and flags, and the study's
 * access-list status. It can also append a canned-report block after the table. getHtml calls
 * fillCRM first so that the lazily created CannedReportMacro exists before the mode checks,
 * because viewer-editing mode returns only that block. Request values ParentSession and
 * RefererHost decide the extra parameters and host used in the links. addDeleteReportsButton saves
 * context values to a session-scoped file and links to the delete page by that file's name.
 */
package mellevex.layout.macro.complex;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.StudyDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

@SuppressWarnings("nls")
public class ReportButtonsMacro extends Macro {

    /**
     * Layout property key read with a default of "true", so canned reports are added unless the
     * property holds some other value.
     */
    private static final String ADDCRM = "addCannedReports"; //$NON-NLS-1$
    /**
     * Created at most once per instance by fillCRM; it stays null when the property turns canned
     * reports off.
     */
    private CannedReportMacro m_crm = null;

    /**
     * The match is case-sensitive, so a value of "TRUE" turns canned reports off just as "false"
     * does.
     */
    private void fillCRM() {
        if (m_crm == null && "true".equals(getProperty(ADDCRM, "true"))) { //$NON-NLS-1$ //$NON-NLS-2$
            m_crm = new CannedReportMacro(this);
        }
    }

    public ReportButtonsMacro(LayoutPart layoutPart) {
        super(layoutPart);
    }

    private static boolean isHttpUrl(String s) {
        String lower = s.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Does one pass that maps each HTML-special character to an entity, so the value can sit
     * inside a quoted HREF; for example, a"b<c becomes a&quot;b&lt;c, and an existing &amp;
     * becomes &amp;amp;.
     */
    private static String escapeAttribute(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break; //$NON-NLS-1$
                case '<': sb.append("&lt;"); break; //$NON-NLS-1$
                case '>': sb.append("&gt;"); break; //$NON-NLS-1$
                case '"': sb.append("&quot;"); break; //$NON-NLS-1$
                case '\'': sb.append("&#39;"); break; //$NON-NLS-1$
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * No setup, property or mandatory checks are done here; all work happens in getHtml.
     */
    @Override
    public void init() throws IMException {
    }

    @Override
    public void checkProperties() throws IMException {
    }

    @Override
    public void checkMandatory(Validator validator) {
    }

    @Override
    public String getHtml(String indent, OperatingMode operatingMode, LayoutDataSource dataSource, String params) {
        fillCRM();
        // PRINTFRIENDLY is tested with equals and the other two modes with equalsStrict. In these
        // modes no button table is built: viewer editing gets only the canned-report HTML when it
        // exists, and the others get a single non-breaking space.
        if (operatingMode.equals(PRINTFRIENDLY)
            || operatingMode.equalsStrict(BATCHAPPROVING)
            || VIEWEREDITING.equalsStrict(operatingMode)) {
            if (VIEWEREDITING.equalsStrict(operatingMode) && m_crm != null) {
                return m_crm.getHtml(indent, operatingMode, dataSource, params);
            } else {
                return indent + "&nbsp;"; //$NON-NLS-1$
            }
        }
        // cParentSession is empty unless the request has a non-empty ParentSession, which is
        // URL-encoded and appended to links that stay on this host.
        String cParentSession = ""; //$NON-NLS-1$
        String sParentSession = dataSource.getSession().imRequest.getVal("ParentSession"); //$NON-NLS-1$
        if (sParentSession != null && sParentSession.length() > 0) {
            cParentSession = "&ParentSession=" + Helper.URLEncode(sParentSession); //$NON-NLS-1$
        }
        String refererGetPbs = null;
        // links to the PBS handler of a referring host carry no parent session
        String cParentSessionPbs = cParentSession;
        // A RefererHost is used only when it is an http or https URL; it is then escaped for the
        // attribute, becomes the host of every pbs link, and clears their ParentSession parameter.
        String sRefererHost = dataSource.getSession().imRequest.getVal("RefererHost"); //$NON-NLS-1$
        if (sRefererHost != null && sRefererHost.length() > 0 && isHttpUrl(sRefererHost)) {
            refererGetPbs = escapeAttribute(sRefererHost);
            cParentSessionPbs = ""; //$NON-NLS-1$
        }

        StringBuilder ret = new StringBuilder();
        boolean bEdit = operatingMode.equals(EDITING);
        // The report right comes from a session variable that must equal "true". The edit and open
        // rights are the letters 'E' and 'O' in regRights, and the delete right is hasRight("Y").
        boolean bReportRight = "true".equals(dataSource.getSession().sessionVariables.getProperty("bReportRight")); //$NON-NLS-1$ //$NON-NLS-2$
        boolean bEditRight = dataSource.getSession().regRights.indexOf('E') != -1;
        boolean bOpenRight = dataSource.getSession().regRights.indexOf('O') != -1;
        boolean bDelRight = dataSource.getSession().hasRight("Y");
        boolean bHasImages = "true".equals(dataSource.getSession().sessionVariables.getProperty("HasImages", "false"));
        String script = dataSource.getSession().sessionVariables.getProperty("urlName"); //$NON-NLS-1$
        String back = dataSource.getSession().sessionVariables.getProperty("back"); //$NON-NLS-1$
        String sGrNumber = dataSource.getSession().sessionVariables.getProperty("study"); //$NON-NLS-1$
        // bEditAllowed decides the edit and dictate cells and whether the delete cell exists at
        // all, so it is computed once up front.
        WorklistResult wlr = StudyDataSource.staticGetWLR(dataSource.getSession(), sGrNumber);
        wlr.setGlobal(true);
        boolean bEditAllowed = wlr.isInAccessList(sGrNumber);

        // url is this page's absolute address: it is passed back as cLoginBack, and its part
        // before the script name is the base for getpbs.jsp.
        String url = dataSource.getSession().httpx_host + dataSource.getSession().request.getRequestURI();
        int pos = url.indexOf(script);
        String sCommand = null;
        // The servlet form puts the current millisecond time in the path, giving
        // host/GetPbs/<millis>.pbs. Otherwise the link is the URL prefix up to the script, or
        // referer + "/cases/", followed by getpbs.jsp.
        if (IMSession.isGetPbsServlet()) {
            String prefix = (refererGetPbs == null ? dataSource.getSession().httpx_host : refererGetPbs);
            sCommand = prefix + "/GetPbs/" + System.currentTimeMillis() + ".pbs";
        } else {
            String prefix = (refererGetPbs == null ? url.substring(0, pos) : refererGetPbs + "/cases/");
            sCommand = prefix + "getpbs.jsp";
        }

        // Without a query string, a minimal one is built, e.g. cGr=<study>&cOp=Edit in edit mode.
        // It is encoded as a whole so it travels as one value after cLoginBack=url?.
        String queryStr = dataSource.getSession().request.getQueryString();
        if (queryStr == null) {
            queryStr = "cGr=" + sGrNumber; //$NON-NLS-1$
            if (bEdit) {
                queryStr += "&cOp=Edit"; //$NON-NLS-1$
            }
        }
        queryStr = Helper.URLEncode(queryStr);

        // Writes the computed flags into an HTML comment so the rendered page source shows why
        // each button is enabled or disabled.
        append(ret, indent, "<!-- bEdit=", bEdit + "", ", bReportRight=", bReportRight + "", ", bEditRight=", bEditRight + "",
               ", bOpenRight=", bOpenRight + "", ", bHasImages=", bHasImages + "", " -->\n"); //$NON-NLS-1$ //$NON-NLS-2$

        // Every indent call is matched by an unIndent so that the closing tags line up with their
        // opening tags.
        append(ret, indent, "<TABLE border=0 cellpadding=0 cellspacing=0>\n"); //$NON-NLS-1$
        indent = indent(indent);
        append(ret, indent, "<TR>\n"); //$NON-NLS-1$
        indent = indent(indent);
        append(ret, indent, "<TD align=center>\n"); //$NON-NLS-1$
        indent = indent(indent);
        // In edit mode the print-friendly button has no link and gets the true flag that the
        // disabled buttons below also use. Otherwise it opens the print-friendly view with cSize
        // only when an imageSize is set.
        if (bEdit) {
            append(ret, JSHelper.getJsLocalizedButton("BUTTON_PRINT_FRIENDLY", "BUTTON_PRINT_FRIENDLY",
                                                      true)); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            String csImageSize = dataSource.getSession().sessionVariables.getProperty("imageSize"); //$NON-NLS-1$
            append(ret, indent, "<A HREF=\"javascript:openPrintFriendly('", script, "?cGr=", sGrNumber, cParentSession); //$NON-NLS-1$
            append(ret, "&cPrintFriendly=true", csImageSize == null ? "" : "&cSize=" + csImageSize, "')\" "); //$NON-NLS-1$
            append(ret, "onMouseOver=\"window.status='Print Friendly'; return true\">"); //$NON-NLS-1$
            append(ret, JSHelper.getJsLocalizedButton("BUTTON_PRINT_FRIENDLY", "BUTTON_PRINT_FRIENDLY", false), "</a>\n"); //$NON-NLS-1$
        }
        indent = unIndent(indent);
        append(ret, indent, "</TD>\n"); //$NON-NLS-1$
        append(ret, indent, "<TD align=center>\n"); //$NON-NLS-1$
        indent = indent(indent);
        append(ret, indent);
        if (bEdit) {
            append(ret, JSHelper.getJsLocalizedButton("BUTTON_BACK_TO_LIST", "BUTTON_NULL", true), "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            append(ret, "<A href=\"", back, "\">", //$NON-NLS-1$
                   JSHelper.getJsLocalizedButton("BUTTON_BACK_TO_LIST", "BUTTON_NULL", false), "</a>\n"); //$NON-NLS-1$
        }
        indent = unIndent(indent);
        append(ret, indent, "</TD>\n"); //$NON-NLS-1$
        indent = unIndent(indent);
        append(ret, indent, "</TR>\n"); //$NON-NLS-1$

        append(ret, indent, "<TR>\n"); //$NON-NLS-1$
        indent = indent(indent);
        append(ret, indent, "<TD align=center>\n"); //$NON-NLS-1$
        indent = indent(indent);

        // Opening needs the open right, a non-edit mode and the HasImages session flag; the link
        // carries cLoginBack so the pbs handler can return to this page.
        if (bOpenRight && !bEdit && bHasImages) {
            append(ret, indent, "<A HREF=\"", sCommand, "?cGr=", sGrNumber, cParentSessionPbs); //$NON-NLS-1$
            append(ret, "&cLoginBack=", url, "?", queryStr, "\" ", //$NON-NLS-1$
                   "onMouseOver=\"window.status='Open Study'; return true\">", //$NON-NLS-1$
                   JSHelper.getJsLocalizedButton("BUTTON_OPEN", "BUTTON_OPEN_TITLE", false), "</a>\n"); //$NON-NLS-1$
        } else {
            append(ret, indent, JSHelper.getJsLocalizedButton("BUTTON_OPEN", "BUTTON_OPEN_DISABLED", true), "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        indent = unIndent(indent);
        append(ret, indent, "</TD>\n"); //$NON-NLS-1$
        append(ret, indent, "<TD align=center>\n"); //$NON-NLS-1$
        indent = indent(indent);
        // The order of this chain matters: the access-list test comes first, so without access
        // every mode shows the disabled edit-report button, whatever the rights. Edit mode then
        // chooses between an edit-study link and a disabled edit-study button based on bEditRight.
        if (!bEditAllowed) {
            append(ret, indent, JSHelper.getJsLocalizedButton("BUTTON_EDIT_REPORT", "BUTTON_EDIT_REPORT_DISABLED_TITLE", true),
                   "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (bReportRight && !bEdit) {
            String msgId;
            String cParams = ""; //$NON-NLS-1$
            // The pbs-based dictation link is used only when the GUI config's reportEditor is not
            // "server" and the agent matches "Win". cTranscribe replaces cEditReport when
            // regRights has no 'R'. Otherwise the form-submit edit link is used.
            if (!"server".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "reportEditor"))
                && dataSource.getSession().isAgent("Win")) {
                String cType = "cEditReport"; //$NON-NLS-1$
                if (dataSource.getSession().regRights.indexOf('R') == -1) {
                    cType = "cTranscribe"; //$NON-NLS-1$
                }
                append(ret, indent, "<A HREF=\"", sCommand, "?", cType, "=true&cGr=", sGrNumber, cParentSessionPbs); //$NON-NLS-1$
                append(ret, "&cLoginBack=", url, "?", queryStr, "\" ", //$NON-NLS-1$
                       "onMouseOver=\"window.status='Dictate'; return true\">"); //$NON-NLS-1$
                msgId = "BUTTON_DICTATE"; //$NON-NLS-1$
            } else {
                append(ret, indent, "<A HREF=\"javascript:doSubmit(self.document.editForm,'Edit');\" "); //$NON-NLS-1$
                append(ret, "onMouseOver=\"window.status='Edit Report'; return true\">"); //$NON-NLS-1$
                msgId = "BUTTON_EDIT_REPORT"; //$NON-NLS-1$
            }
            append(ret, JSHelper.getJsLocalizedButton("BUTTON_EDIT", msgId, false), "</a>\n"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (bEdit && bEditRight) {
            // The session's lock ID is passed to edit.jsp as cIMLockID.
            String sIMLockID = IMLock.getLockIDFromIS(dataSource.getSession());
            append(ret, indent, "<A HREF=\"edit.jsp?cStudy=", sGrNumber, cParentSession, "&cIMLockID=", sIMLockID, "\" "); //$NON-NLS-1$
            append(ret, "onMouseOver=\"window.status='Edit Study'; return true\">"); //$NON-NLS-1$
            append(ret, JSHelper.getJsLocalizedButton("BUTTON_EDIT_STUDY", "BUTTON_EDIT_STUDY", false), "</a>\n"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (bEdit && !bEditRight) {
            append(ret, indent, JSHelper.getJsLocalizedButton("BUTTON_EDIT_STUDY", "BUTTON_EDIT_STUDY_DISABLED_TITLE", true),
                   "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            append(ret, indent, JSHelper.getJsLocalizedButton("BUTTON_EDIT_REPORT", "BUTTON_EDIT_REPORT_DISABLED_TITLE", true),
                   "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        indent = unIndent(indent);
        append(ret, indent, "</TD>\n"); //$NON-NLS-1$
        indent = unIndent(indent);
        append(ret, indent, "</TR>\n"); //$NON-NLS-1$

        append(ret, indent, "<TR>\n"); //$NON-NLS-1$
        indent = indent(indent);
        append(ret, indent, "<TD align=center>\n"); //$NON-NLS-1$
        indent = indent(indent);

        // Beyond access, the report right and a non-edit mode, the dictate link also needs 'R' in
        // regRights.
        if (bEditAllowed && bReportRight && !bEdit && dataSource.getSession().regRights.indexOf('R') != -1) {
            append(ret, indent, "<A HREF=\"", sCommand, "?cDictate=true&cGr=", sGrNumber, cParentSessionPbs); //$NON-NLS-1$
            append(ret, "&cLoginBack=", url, "?", queryStr, "\" ", //$NON-NLS-1$
                   "onMouseOver=\"window.status='Dictate'; return true\">"); //$NON-NLS-1$
            append(ret, JSHelper.getJsLocalizedButton("BUTTON_DICTATE", "BUTTON_DICTATE_TITLE", false), "</a>\n"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            append(ret, indent, JSHelper.getJsLocalizedButton("BUTTON_DICTATE", "BUTTON_DICTATE_DISABLED_TITLE", true),
                   "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        indent = unIndent(indent);
        append(ret, indent, "</TD>\n"); //$NON-NLS-1$
        // The delete cell is left out without access, and it is also left out inside the helper
        // when the delete right is missing, so this row can have one cell or two.
        if (bEditAllowed)
            addDeleteReportsButton(indent, dataSource, true, cParentSession, ret, bDelRight, sGrNumber, url, queryStr);
        indent = unIndent(indent);
        append(ret, indent, "</TR>\n"); //$NON-NLS-1$

        indent = unIndent(indent);
        append(ret, indent, "</Table>\n");

        // The canned-report block goes after the closing table tag, and only when the macro exists
        // and reports itself visible for this mode.
        if (m_crm != null && m_crm.isVisible(operatingMode, dataSource)) {
            append(ret, m_crm.getHtml(indent, operatingMode, dataSource, params));
        }

        return ret.toString();
    }

    /**
     * Before emitting the cell, this stores ParentSession, RefererHost, cRealBack and cStudy in a
     * context file named for this session. The link then carries only that name and cLoginBack.
     * The file is written on every render in which the delete right holds.
     */
    private void addDeleteReportsButton(String oldIndent, LayoutDataSource dataSource, boolean bMsg, String cParentSession,
                                        StringBuilder ret, boolean bDelRight, String sGrNumber, String url, String queryStr) {
        if (bDelRight == false) // not allowed
            return;
        // create a context for the next session.
        IMSession clientSession = dataSource.getSession();
        IMProperties hash = new IMProperties(); // Hash where we save the context values in
        String ParentSession = clientSession.imRequest.getVal("ParentSession"); //$NON-NLS-1$
        if (ParentSession != null && ParentSession.length() > 0) {
            hash.setProperty("ParentSession", ParentSession); //$NON-NLS-1$
        }
        String refererGetPbs = clientSession.imRequest.getVal("RefererHost"); //$NON-NLS-1$
        // Unlike in getHtml, RefererHost is stored as received whenever it is non-empty.
        if (refererGetPbs != null && refererGetPbs.length() > 0) {
            hash.setProperty("RefererHost", refererGetPbs); //$NON-NLS-1$
        }
        String sRealBack = clientSession.sessionVariables.getProperty("back"); //$NON-NLS-1$
        // A back value starting with "javascript" in any case is not stored; for example,
        // "javascript:history.back()" is skipped.
        if (sRealBack != null && !sRealBack.toLowerCase().startsWith("javascript")) {
            hash.setProperty("cRealBack", sRealBack); //$NON-NLS-1$
        }
        hash.setProperty("cStudy", sGrNumber); // had to set the study number
        String filename = IMRequest.createContextName(clientSession); // context name
        hash.recWrite(IMRequest.getContextFileName(clientSession.regID, clientSession._sid, filename)); // save options

        append(ret, oldIndent, "<TD align=center>\n"); //$NON-NLS-1$
        String indent = indent(oldIndent);

        if (bDelRight) {
            String msg = LocalizedMessage.getSimpleMessage("BUTTON_DELETE_REPORTS_TITLE");
            append(ret, indent, "<A HREF=\"deleteReport.jsp?cContext=", filename, "&cLoginBack=", url, "?", queryStr, "\"",
                   " onMouseOver=\"window.status='", msg, "'; return true\">"); //$NON-NLS-1$
            // getHtml always passes true, which gives the localized text button; false would give
            // an image button titled with the localized message.
            if (bMsg) {
                ret.append(JSHelper.getJsLocalizedButton("BUTTON_DELETE_REPORTS_TITLE",
                                                         "BUTTON_DELETE_REPORTS_TITLE", false)); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                ret.append(JSHelper.getJsButton(dataSource.getSession(), "/art/b/deleteButton.gif", msg)); //$NON-NLS-1$
            }
            ret.append("</a>\n"); //$NON-NLS-1$
        }
        indent = unIndent(indent);
        append(ret, indent, "</TD>\n"); //$NON-NLS-1$
    }
}
