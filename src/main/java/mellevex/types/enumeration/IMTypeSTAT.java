/*
 * Handles the status field for listing, filtering and editing. The SQL filter for status 100 is
 * widened so that it also matches 101. In result lists, a numeric status becomes a link to the
 * cases report view when the record is local and the value, rights and license allow it. For
 * editing, inputField chooses between read-only text and a select, and inputSTATselect works out
 * the highest status the session may set from admin rights, the HasReport flag and per-right
 * config limits. The chosen option comes back through the qe_STAT request parameter, and QO_PART
 * lets inputField put a hidden qo_STAT input holding the old value before the select.
 */
package mellevex.types.enumeration;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.RedirectToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.tables.Result;
import mellevex.util.Helper;
import mellevex.util.IMKey;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

public class IMTypeSTAT extends IMTypest
{
    /**
     * Property key under which inputField passes ready-made markup that inputSTATselect writes
     * just before the SELECT tag.
     */
    private static final String QO_PART = "qo_part";
    
    @Override
    public String filterSQLClauseAND(String owner, String sVal_SQL) 
    {        
        // The rewrite applies only when the inherited clause contains exactly "((MAINST='100'))";
        // any other form passes through unchanged, so a plain filter on 100 also returns rows with
        // 101.
        String strRet = super.filterSQLClauseAND(owner, sVal_SQL);        
        return Helper.replace(strRet, "((MAINST='100'))", 
                "(MAINST='100' OR MAINST='101')");
    } // filterSQLClauseAND
    
    public String displayFieldText(String value, String viewFieldName,
                                   Result SQLResult, Properties prDecor) 
    {        
        return displayText(value);
    }

    public String displayField(String value, String viewFieldName,
                               Result SQLResult, Properties prDecor, IMSession theSession) 
    {        
        // Without a result row or decoration there is no study to link to, so the text is returned
        // as is, without HTML encoding.
        if(SQLResult == null || prDecor == null) 
            return displayText(value);
        
        String ret = Helper.htmlEncode(displayFieldText(value, viewFieldName, SQLResult, prDecor));        

        int intValue = -1;
        
        try 
        {
            intValue = Integer.parseInt(value);
        }
        catch(NumberFormatException nfEx) 
        {
            // A non-numeric status gives an empty cell rather than its text.
            return "";
        }        
        
        String strRights = null;

        try 
        {
            strRights = prDecor.getProperty("Rights");
        } 
        catch(java.lang.Throwable t) 
        {        
        }
        
        String studyUID = SQLResult.getValue("SYUI");

        if(strRights == null) strRights = "";
        
        boolean bRAD = TabBean.hasLicense(512);
        // Direct read needs the right letter R or T in the Rights property, plus the license
        // check.
        boolean bDirectRead = ((strRights.indexOf("R") != -1) || (strRights.indexOf("T") != -1)) && bRAD;
        
        // Records from a non-LOCAL source never link. Negative values link only with direct read
        // and only from -1 to -5. For example, "-3" with Rights "R" and the license gives a link,
        // "-7" never does, and any value of 0 or more on a local record links.
        if((intValue < 0 && (!bDirectRead || intValue < -5 || intValue == 0)) || !"LOCAL".equals(SQLResult.getRecordSource())) 
            return ret;
        else 
        {
            // The cKey parameter carries a key built from the study UID and this session's id, and
            // it is added to every link.
            String strSC = "&cKey=" + Helper.URLEncodeUTF8(IMKey.genStudyKey(studyUID, theSession._sid));

// check if sessions stored in DB

            String strPS = "";
            String StartUrl = "";
            try 
            {
                // Only in DB-only session mode are the parent-session and referer parts added and
                // the link sent to a redirect host; otherwise StartUrl stays empty and the link is
                // relative to the site root.
                if(RedirectToolbox.isDbOnly()) 
                {
                    strPS = "ParentSession='+sessionid+'&RefererHost=" + RedirectToolbox.getThisHostEnc(theSession);
                    DotcomDevice cfg = DotcomConfig.selfDevice();
                    // Setups with several clusters, and studies that are not orders, use the
                    // closest redirect for the study; a single cluster with an order uses the
                    // order redirect.
                    if(cfg.hasMultipleClusters() || !StudyToolbox.isOrder(studyUID))
                        StartUrl = RedirectToolbox.getClosestRedirectForStudy(theSession, studyUID);
                    else
                        StartUrl = RedirectToolbox.getRedirectForOrder(theSession, studyUID);
                        
                    if(StartUrl == null) StartUrl = "";
                }
            }
            catch(IMException e) 
            {
                // On a redirect failure the link falls back to this host, while strPS may already
                // have been set.
                StartUrl = "";
            }

            // Without BackParams a plain link is built whose cBack returns to the case list; with
            // BackParams the link calls the page's redirPage_b script and carries no cBack.
            if(prDecor.getProperty("BackParams") == null) 
            {
                String strFlds = prDecor.getProperty("Fields");
                String strBack;
                if(strFlds != null) 
                {
                    if(strPS.length() > 0) strPS = '&' + strPS;
                    // The first character of Fields is dropped and the rest is used as the query
                    // string, so strPS joins with '&'; with no Fields, strPS itself starts the
                    // query with '?'.
                    strBack = "&cBack=" + Helper.URLEncode(theSession.httpx_host + '/' + 
                                                            "cases" + "/index.jsp?" + strFlds.substring(1) + strPS);
                }
                else 
                {
                    if(strPS.length() > 0) strPS = '?' + strPS;
                    strBack = "&cBack=" + Helper.URLEncode(theSession.httpx_host + '/' + "cases" + "/index.jsp" + strPS);
                }
                return "<A href=\"" + StartUrl + '/' + "cases" + "/reportview.jsp?cGr=" + Helper.URLEncodeUTF8(studyUID) + strSC + strBack + "\">" + ret + "</A>";
            }
            else 
            {
                if(strPS.length() > 0) strPS = '&' + strPS;
                return "<A href=\"JavaScript: redirPage_b('" + StartUrl + '/' + "cases" + "/reportview.jsp?cGr=" + 
                        Helper.URLEncodeUTF8(studyUID) + strSC + strPS + "')\">" + ret + "</A>";
            }
        } //else

    } // displayField

    String inputSTATselect(IMSession theSession, String value, Properties prDecor) 
    {
        // A missing or non-numeric value is treated as -80, and bOnlyNum then limits the list to
        // the statuses before the first 0.
        int intValue = -80; 
        boolean bOnlyNum = false;

        try 
        {
            intValue = Integer.parseInt(value);
        } 
        catch(java.lang.Throwable t) 
        {
            intValue = -80;
            bOnlyNum = true;
            value = "-80";
        }

        // Any negative current value brings the same limit.
        bOnlyNum |= (intValue < 0);

        boolean bAdmin = theSession.regRights != null && theSession.regRights.contains("A");

        boolean bValueOK = false;

        IMTypest statusType = new IMTypest();
        String[] listStats = statusType.enumValues();
        // Highest status the session may choose; it is 20 unless raised below.
        int controlStat = 20;

        boolean bHasReport = "true".equals(prDecor.getProperty("HasReport", "false"));
        // With HasReport set, only admins can edit, and only up to 20, because bValueOK stays
        // false for everyone else.
        if(!bHasReport) 
        {
            if(bAdmin) 
                controlStat = 100;
            else 
            {
                // Per-right limits come from the "rights_<letter>" entries of two inputSTAT.conf
                // files. The highest parsable one wins, and the floor is 20. An unparsable entry
                // still grants editing. Null regRights grant nothing.
                String CONFS[] = { IMEnvBase.getEnv("CONF") + "/" + "inputSTAT.conf", 
                                   IMEnvBase.getEnv("CASES_HOME") + '/' + "cfg" + "/inputSTAT.conf" };
                for(int i = 0; theSession.regRights != null && i < theSession.regRights.length(); i++) 
                {
                    String strValue = IMEnv.getConfigProperty(CONFS, "rights_" + theSession.regRights.charAt(i));
                        
                    if(strValue == null) continue;
                    bValueOK = true;

                    try 
                    {
                        controlStat = Math.max(controlStat, Integer.parseInt(strValue));
                    } 
                    catch(NumberFormatException nfe) 
                    {
                    }
                }
            }
        }

        bValueOK |= bAdmin;

        // With no editing right, or a current value above the session's limit, the status is shown
        // as text; for example, a limit of 20 with value 30 gives read-only text.
        if(!bValueOK || controlStat < intValue) return displayFieldText(value, null, null, null);

        StringBuffer buf = new StringBuffer("\n" + prDecor.getProperty(QO_PART, "") + "<SELECT id='qe_STAT' name='qe_STAT'>\n");
            
        // Reused here to record that the current value has been reached in the list.
        bValueOK = false;    
        for(int i = 0; i < listStats.length; i++)
        {        
            int intCurv = 0;

            try 
            {
                intCurv = Integer.parseInt(listStats[i]);
            } 
            catch(java.lang.Throwable t) 
            {
                buf.append("parseInt error " + value);
                continue;
            }
            
            // The list is cut at the first value above the limit, so later entries are never
            // offered, even smaller ones.
            if(intCurv > controlStat) break;
            
            String strCurv = listStats[i];
            
            if(bOnlyNum && 0 == intCurv) break;
        
            String strSelected = ""; 
            
            if(intCurv == intValue) 
            {
                strSelected = " SELECTED"; 
                bValueOK = true;
            }

            // Admins editing a non-negative status skip negative options. Non-admins skip every
            // option before the current value, so they can only keep it or move to a later one.
            // For example, a list -1, 0, 10, 20, 30 with value 10 and limit 20 gives a non-admin
            // the options 10 and 20.
            if(bAdmin && !bOnlyNum && 0 > intCurv )
                continue;
            else if (!bAdmin && !bValueOK)
                continue;

            String strCVal = statusType.display(strCurv);

            buf.append(" <OPTION value='").append(strCurv).append('\'').append(strSelected).append("> ").append(strCVal).append('\n');

        } // for(int i = 0; i < listStats.length; i++)

        // registerInput ties the select to the page script as a selectQE input.
        buf.append("</SELECT><script language=javascript>registerInput(\"STAT\", " + "\"selectQE\"" + ");</script>\n");

        return buf.toString();
    } //inputSTATselect
    
    public String inputField(String fieldName, String value, Properties prDecor, IMBaseFieldManager fieldManager,
                             boolean bMandatory, IMSession theSession) throws IOException
    {
        // Non-numeric values are replaced by "-80" before being shown or passed on.
        int intValue = -80; 

        try 
        {
            intValue = Integer.parseInt(value);
        } 
        catch(java.lang.Throwable t) 
        {
            intValue = -80;
            value = "-80";
        }

        boolean bSc = "true".equals(prDecor.getProperty("IsShortcut", "false"));
        boolean bHasReport = "true".equals(prDecor.getProperty("HasReport", "false"));

        // Shortcuts are shown read-only, and so are statuses above 20 when a report exists.
        if(bSc) 
            return displayFieldText(value, null, null, null); 
        else if(intValue > 20 && bHasReport) 
            return displayFieldText(value, null, null, null); 

        else if(prDecor.containsKey("EmptyInit")) 
            return inputSTATselect(theSession, value, prDecor);
        else 
        {
            // Without EmptyInit, a hidden qo_STAT input carries the old value; prDecor serves only
            // as the defaults of a new Properties, so the caller's object is left unchanged.
            Properties newProps = new Properties(prDecor);
            newProps.setProperty(QO_PART, "<INPUT type=hidden id='qo_STAT' name='qo_STAT' value='" + Helper.htmlEncode(value) + "'>\n");
        
            return new StringBuffer("\n").append(inputSTATselect(theSession, value, newProps)).toString();
        }
    } // inputField

    public String convertNewValue(HttpServletRequest request, String fieldName) 
    {
        String fieldVal = request.getParameter("qe_STAT");
        // A "*" selection means no new value and is returned as null.
        return "*".equals(fieldVal) ? null : fieldVal;
    }

    public void printSelectField(JspWriter out, String idis, String classis, 
                                 String name, IMBaseFieldManager fldManager) throws IOException 
    {
        // Only a non-breaking space is written where other types print a select field.
        out.println("&nbsp;");
    } 
}
